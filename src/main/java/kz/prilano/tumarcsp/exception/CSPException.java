/*
 * Unchecked exception for provider call failures that can carry an ErrorResolver in errorRes.
 * Every constructor that takes one stores it and builds the message from its toString, placing it
 * in brackets after any caller text, as in "msg [resolver]". Only the cause-only constructor
 * leaves errorRes null.
 */
package kz.prilano.tumarcsp.exception;

import kz.prilano.tumarcsp.ErrorResolver;

/**
 * Расширенные исключения для различных ошибок функций крипто-провайдена.
 */
public class CSPException extends RuntimeException {

    public ErrorResolver errorRes = null;

    public CSPException(Throwable cause) {
        super(cause);
    }

    public CSPException(ErrorResolver e) {
        super(e.toString());
        this.errorRes = e;
    }

    public CSPException(ErrorResolver e, String msg) {
        super(msg  + " " + '[' +e.toString() + ']' );
        this.errorRes = e;
    }

    public CSPException(ErrorResolver e, String msg, Throwable cause) {
        super(msg + " " + '['+e.toString() + ']', cause);
        this.errorRes = e;
    }

    public CSPException(ErrorResolver e, Throwable cause) {
        super(e.toString(), cause);
        this.errorRes = e;
    }   

}
