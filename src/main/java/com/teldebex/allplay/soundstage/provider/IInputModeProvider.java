package com.teldebex.allplay.soundstage.provider;

/**
 * Interface used for players that supports Input Selector mode. An Input
 * Selector is for example one of the following: AUX, HDMI, Coax.
 * 
 * @see com.qualcomm.qce.allplay.controllersdk.Player#isInputSelectorModeSupported()
 * 
 */
public interface IInputModeProvider extends IProvider {
}
