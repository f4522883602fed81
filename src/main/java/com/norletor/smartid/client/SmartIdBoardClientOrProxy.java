package com.norletor.smartid.client;

/**
 * A client of the board's own SMART-ID account, the one the signed-out board uses.
 */
public interface SmartIdBoardClientOrProxy extends SmartIdClientOrProxy {
}
