/*
 * Reads and writes the SpamAssassin preferences file used by the pop3proxy module. It maps the
 * form names skipRbl, addToSubject, requiredHits and report to the SpamAssassin keys, with each
 * setting stored as a "key value" line. The constructor ensures that a subject tag line exists,
 * and it keeps the ControlInfo so getValueRangeInHtml can build localized options.
 */
package at.gibraltar.webadmin.modules.pop3proxy;

import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.jdom.JDOMException;

/**
 * <p>Title: SpamAssassinConfigAdapter</p>
 * <p>Description: This class is used by the pop3proxy module to handle
 * spamassassin.prefs</p>
 */
public class SpamAssassinConfigAdapter extends ConfigAdapter {
  public static final String FILE = "p3scan"+File.separator+"spamassassin.prefs";

  public static final String SKIP_RBL_ELEM = "skipRbl";
  public static final String ADD_TO_SUBJECT_ELEM = "addToSubject";
  public static final String REQUIRED_HITS_ELEM = "requiredHits";
  public static final String REPORT_ELEM = "report";

  public static final String SKIP_RBL_CHECKS = "skip_rbl_checks";
  public static final String SUBJECT_TAG = "subject_tag";
  public static final String REQUIRED_HITS = "required_hits";
  public static final String REPORT_SAFE = "report_safe";

  private final String DEFAULT_SUBJECT_TAG = "subject_tag *****SPAM*****";

  private ControlInfo ci;

  public String getValue(String name) throws ExitCodeException,
    ElementNotFoundException, MultiplicityException, IOException,
    JDOMException, LanguageElemNotFoundException {
    // Values are the second space-separated token of the matching line (the subject tag, which may
    // hold blanks, all of the line after its key), or an empty string when there is none.
    if (name.equals(SKIP_RBL_ELEM))
      return Helper.nullToValue( Helper.getToken( this.readLine( this.getPos(SKIP_RBL_CHECKS)),
          " ",2),"");
    if (name.equals(ADD_TO_SUBJECT_ELEM)) {
      String line = this.readLine( this.getPos(SUBJECT_TAG));
      // The tag is everything after the key and one separator, e.g. "subject_tag *****SPAM*****"
      // gives "*****SPAM*****"; a key with no value gives "".
      return Helper.getToken( line, " ",2) == null ? "" : line.substring( SUBJECT_TAG.length() + 1);
    }
    if (name.equals(REQUIRED_HITS_ELEM))
      return Helper.nullToValue( Helper.getToken( this.readLine(this.getPos(REQUIRED_HITS)),
          " ",2), Helper.getToken( this.readLine( this.getPos(REQUIRED_HITS)),"\t",2));
    if (name.equals(REPORT_ELEM))
      return Helper.nullToValue( Helper.getToken( this.readLine( this.getPos(REPORT_SAFE)),
          " ",2),"");
    return super.getValue( name );
  }


  public String getValueRangeInHtml(
    String name) throws LanguageElemNotFoundException, JDOMException,
    IOException {
    if (name.equals(REPORT_ELEM)) {
      String values = "";
      // Three options with values 0, 1 and 2 and localized labels, matching report_safe values.
      values+="<option value=\"0\">"+ci.getLangSession().getText("adaptOnlySubject")+"</option><br>";
      values +="<option value=\"1\">"+ci.getLangSession().getText("attachMailAsRFC822")+"</option><br>";
      values +="<option value=\"2\">"+ci.getLangSession().getText("attachMailAsText")+"</option><br>";
      return values;
    }
    return super.getValueRangeInHtml( name );
  }

  /**
   * An unknown key maps to "#", so the line written is "# value". A known key replaces its
   * existing line found past the first line and is otherwise appended.
   */
  public void setValue(String key, String value, ControlInfo ci) {
    String actKey = "#";
    if (key.equals(ADD_TO_SUBJECT_ELEM))
      actKey = SUBJECT_TAG;
    else if (key.equals(REPORT_ELEM))
      actKey = REPORT_SAFE;
    else if (key.equals(REQUIRED_HITS_ELEM))
      actKey = REQUIRED_HITS;
    else if (key.equals(SKIP_RBL_ELEM))
      actKey = SKIP_RBL_CHECKS;

    int pos = this.getPos(actKey);
    if (pos > 0 )
      this.replaceLine( pos,actKey +" "+value );
    else
      this.addLine( actKey +" "+value );

  }

  public SpamAssassinConfigAdapter( ControlInfo ci) throws FileNotFoundException, IOException, ConfigFileException {
    super(ConfigFile.getConfigDir()+FILE);
    this.ci = ci;
    // Adds the default subject tag when the file has none, so the subject field always has a line
    // to read and replace.
    if (this.getPos(SUBJECT_TAG) < 0)
      this.addLine(DEFAULT_SUBJECT_TAG);
  }
}
