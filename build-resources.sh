#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied, puts their
# classes.jar on the class path (androidx.test:monitor on the test class path), and compiles
# the app's resources with Debian's aapt into the R classes and the resource apk that
# Robolectric reads.
set -euo pipefail
aar_dir=$1 r_dir=$2 target=$3
base=$(cd "$(dirname "$0")" && pwd)
res_args=() packages=(de.braranex.wiatrack.core de.braranex.wiatrack.wialon)
for aar in "$aar_dir"/*.aar; do
	name=$(basename "$aar" .aar) out="$aar_dir/$(basename "$aar" .aar)"
	rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
	classes=$target/classes
	[[ $name == monitor-* || $name == espresso-* ]] && classes=$target/test-classes
	mkdir -p "$classes"
	[ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes"
	[ -d "$out/res" ] && res_args+=(-S "$out/res")
	[ -s "$out/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
done
mkdir -p "$r_dir"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
	-I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" -J "$r_dir" -F "$target/resources.ap_" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<CONFIG
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.braranex.wiatrack.traccar
CONFIG
