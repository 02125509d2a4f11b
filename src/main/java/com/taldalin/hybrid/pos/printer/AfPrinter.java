/*
 * Defines the printer contract: open, close, state query, and printing a JSON item list.
 */
package com.taldalin.hybrid.pos.printer;

/**
 * A receipt printer. print takes the JSON array of print items and returns a positive value on
 * success.
 */
public interface AfPrinter {
    boolean openPrinter();

    boolean closePrinter();

    int getPrinterState();

    int print(String param);
}
