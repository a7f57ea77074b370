package app.fileio;

import java.util.ArrayList;

/**
 * Converts an imported document into sheet text. parseDocument adds the converted text to
 * convertedParts; importers take its first element.
 */
public abstract class DocumentConverter {
    public abstract void parseDocument(String text, ArrayList convertedParts);
}
