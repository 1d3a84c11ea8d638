/*
 * Checked exception for webcomic failures, with message and cause constructors; the no-argument
 * one is protected, limiting it to subclasses and package code.
 */
package hr.galteno.jdosage2.webcomic;

public class WebcomicException extends Exception {
    private static final long serialVersionUID = 7901050600337477494L;

    protected WebcomicException() {
        super();
    }

    public WebcomicException(String message, Throwable cause) {
        super(message, cause);
    }

    public WebcomicException(String message) {
        super(message);
    }

    public WebcomicException(Throwable cause) {
        super(cause);
    }
}
