/*
 * Holds a pair of opening and closing HTML tag strings, fixed by the constructor and only read
 * through the two getters, as GibraltarMarkup does when it wraps text.
 */
package at.gibraltar.webadmin.base.datainput;

public class GibraltarTag
{
    private String openTag;
    private String closeTag;

    /**
     * getteur
     * @return String
     */
    public String getOpenTag()
    {
        return (openTag);
    }

    /**
     * getteur
     * @return String
     */
    public String getCloseTag()
    {
        return (closeTag);
    }

    /**
     * constructor
     *
     * @param openTag String
     * @param closeTag String
     */
    public GibraltarTag (String openTag, String closeTag)
    {
        this.openTag = openTag;
        this.closeTag = closeTag;
    }
}
