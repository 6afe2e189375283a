/*
 * Wraps text in the HTML open and close tags registered under a markup key, taken from a static
 * table that is filled once when the class loads. The language-key overload first resolves its
 * text through the LanguageSession and then takes the same path as the plain-string overload. That
 * path looks up the key, falls back to the dummy entry for unknown keys, and joins open tag, text
 * and close tag in formatString.
 */
package at.gibraltar.webadmin.base.datainput;

import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.language.LanguageSession;

import java.util.Hashtable;

import java.io.IOException;

import org.jdom.JDOMException;

/**
 * Wraps strings into the HTML tags registered for a markup key.
 *
 */
public class GibraltarMarkup
{
    private static final String RED = "#FF0000";
    private static final String GREEN = "#008000";

    private static final String DUMMY = "dummy";
    private static final String DUMMY_OPEN = "<markupKeyNotFound>";
    private static final String DUMMY_CLOSE = "</markupKeyNotFound>";

    public static final String ERROR = "error";
    private static final String ERROR_OPEN = "<font color=" + RED +
        ">";
    private static final String ERROR_CLOSE = "</font>";

    /**
     * The key string is spelled sucess, so callers should pass this constant rather than a typed
     * literal.
     */
    public static final String SUCCESS = "sucess";
    private static final String SUCCESS_OPEN = "<font color=" + GREEN + ">";
    private static final String SUCCESS_CLOSE = "</font>";

    /**
     * Shared by all callers and written only in the static block below; Hashtable synchronizes
     * each access.
     */
    private static Hashtable tags =
        new Hashtable();

    static {
        tags.put(DUMMY,
                 new GibraltarTag(DUMMY_OPEN, DUMMY_CLOSE));
        tags.put(ERROR,
                 new GibraltarTag(ERROR_OPEN, ERROR_CLOSE));
        tags.put(SUCCESS,
                 new GibraltarTag(SUCCESS_OPEN,
                                  SUCCESS_CLOSE));

    }

    /**
     *
     * @param langKey String
     * @param langSess LanguageSession
     * @param key String
     *
     * @exception java.io.IOException
     * @exception at.gibraltar.webadmin.base.language.LanguageElemNotFoundException
     * @exception org.jdom.JDOMException
     *
     */
    public static String getHtmlFormattedString (String langKey,
                                                 LanguageSession langSess,
                                                 String key)
            throws IOException, LanguageElemNotFoundException,
            JDOMException
    {
        // availible tags or default tag
        return (getHtmlFormattedString(langSess.getText(langKey), key));
    }

    /**
     *
     * @param userEntry String
     * @param key String
     */
    public static String getHtmlFormattedString (String userEntry, String key)
    {
        // availible tags or default tag
        GibraltarTag tag;
        // An unknown key falls back to the dummy tags, e.g. key warn with text Hi returns
        // <markupKeyNotFound>Hi</markupKeyNotFound>.
        if (tags.containsKey(key))
            tag = (GibraltarTag)tags.get(key);
        else
            tag = (GibraltarTag)tags.get(DUMMY);
        return (formatString(userEntry, tag)); //RETURN!!
    }

    /**
     *
     * @param inputStr String
     * @param tag GibraltarTag
     *
     * @return the input string enclosed in the open and close tag
     */
    public static String formatString (String inputStr, GibraltarTag tag)
    {
        // inputStr is concatenated unchanged, e.g. the error tags around Fail give <font
        // color=#FF0000>Fail</font>.
        return (tag.getOpenTag() + inputStr + tag.getCloseTag());
    }
}
