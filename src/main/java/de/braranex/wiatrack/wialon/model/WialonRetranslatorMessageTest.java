/*
 * Builds an empty Wialon retranslator message and passes one location parameter to its
 * parameter-block builder, without inspecting the result.
 */
package de.braranex.wiatrack.wialon.model;

import de.braranex.wiatrack.model.LocationParameter;

public class WialonRetranslatorMessageTest {

    public void parameterBlock() throws Exception {

        WialonRetranslatorMessage wialonRetranslatorMessage = new WialonRetranslatorMessage();

        final LocationParameter locationParameter = new LocationParameter("param1", 3, "value1");
        // The block name given here is the same as the parameter's own name, param1.
        wialonRetranslatorMessage.makeParameterBlock("param1", locationParameter);
    }
}
