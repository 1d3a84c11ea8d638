package hr.galteno.jdosage2.webcomic;

/**
 * A webcomic setting or its progress data is missing or invalid; the message names the setting.
 */
public class ValidationException extends WebcomicException {
    private static final long serialVersionUID = 3170935841702165498L;

    /**
     * Gives "Invalid <setting>: <message>", for example "Invalid fileName: ...".
     */
    public ValidationException(String setting, String message) {
        super("Invalid " + setting + ": " + message);
    }

    public ValidationException(String setting, Throwable cause) {
        // The cause's toString follows the setting name.
        super("Invalid " + setting + ": " + cause, cause);
    }

    public ValidationException(String setting, String message, Throwable cause) {
        super("Invalid " + setting + ": " + message, cause);
    }
}
