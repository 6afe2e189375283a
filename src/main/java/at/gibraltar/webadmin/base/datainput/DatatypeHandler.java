/*
 * Contract for the data-input value types: setConstraints configures one from a JDOM element,
 * setValue stores and validates a value, throwing SyntaxException or SemanticException, and
 * getHtmlCode renders it as form markup.
 */
package at.gibraltar.webadmin.base.datainput;

import org.jdom.Element;

public interface DatatypeHandler
{
    //  =====  Methods  =====
    public void check() throws SyntaxException, SemanticException;
    public void setValue( String value ) throws SyntaxException, SemanticException;
    public void setConstraints( Element elem ) throws SyntaxException, SemanticException;
    public String getValue();
    public String toString();
    public String getHtmlCode(boolean editable, String name, String val, String type, String options, int size, int maxLength, String style, boolean parentLinked, String javacode, int cols, int row);
    /**
     * AllowedString treats the extra name argument as the replacement for oldName inside the
     * options.
     */
    public String getHtmlCode(boolean editable, String oldName, String val, String type, String options, int size, int maxLength, String menuStr, String style, boolean parentLinked, String javacode, int cols, int row);
}
