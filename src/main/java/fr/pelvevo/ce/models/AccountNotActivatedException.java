/*
 * Checked exception that carries only a caller-supplied message.
 */
package fr.pelvevo.ce.models;

public class AccountNotActivatedException extends Exception {

    public AccountNotActivatedException(String errorMessage) {
        super(errorMessage);
    }

}
