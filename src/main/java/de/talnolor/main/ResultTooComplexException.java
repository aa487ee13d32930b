/*
 * Checked exception that SuggestionParser throws for a ResultTooComplex reply; it carries that
 * parser.
 */
package de.talnolor.main;

class ResultTooComplexException extends Exception {
    final SuggestionParser parser;

    ResultTooComplexException(SuggestionParser parser) {
        super();
        this.parser = parser;
    }
}
