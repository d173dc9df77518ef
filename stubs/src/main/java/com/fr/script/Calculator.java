// Stand-in for the host's API: the formula context a table data is computed in.
package com.fr.script;

public class Calculator {
    public static Calculator createCalculator() {
        return new Calculator();
    }
}
