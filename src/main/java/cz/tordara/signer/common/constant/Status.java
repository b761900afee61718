/*
 * Two-value result flag, OK or FAIL, with no other state.
 */
package cz.tordara.signer.common.constant;

public enum Status {
    OK, FAIL;


}
