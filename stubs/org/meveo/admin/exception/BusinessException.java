// Stand-in for the Meveo platform's BusinessException: only what the export script uses.
package org.meveo.admin.exception;

public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;
}
