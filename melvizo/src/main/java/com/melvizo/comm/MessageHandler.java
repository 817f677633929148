/*
 * Callback contract for reporting an error message against a parent component.
 */
package com.melvizo.comm;

import java.awt.Component;

public interface MessageHandler {
    void handleError(Component parentComponent, String msg); 
}
