/*
 * Reads and writes the mail-filter settings of the postfix admin module, which live in four files
 * under ConfigFile.getConfigDir() (amavis/amavisd.conf, postfix/main.cf, spamassassin/local.cf and
 * postfix/bayes_submitters), plus a cron file and the SASL user database. The constructor opens
 * the four file handlers and loads the virus lovers, spam lovers and blocked extensions from
 * amavisd.conf. It then calls init, which repairs two spam-level lines and caches the recipient
 * restrictions, the bayes submitters and the SASL users. getValue maps form element names to
 * values cut out of the raw config text, and setValue writes them back, keyed mostly by config
 * names. Edits stay in the handlers until commitHandler closes and commits every file.
 */
package at.gibraltar.webadmin.modules.postfix;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ConfigHandler;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.base.system.Command;
import at.gibraltar.webadmin.base.system.ExitCodeException;
import at.gibraltar.webadmin.base.system.Helper;
import at.gibraltar.webadmin.base.system.OperatingSystemInfo;

import java.util.LinkedList;
import java.util.Vector;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * This class handles amavis config values.
 */
public class AmavisConfigHandler implements ConfigHandler {

   /* MODIFY ELEM. NAMES */

   /** Name of prefs file element */
   public static final String RBLDOMAINS = "maps_rbl_domains";

   /** Name of prefs file element */
   public static final String SUBJECT_NOTIFY_EMAIL_ELEM = "subjectAVMail";
   /** Name of prefs file element */
   public static final String NOTIFY_EMAIL_TEXT_ELEM = "textAVMail";
   /** Name of prefs file element */
   public static final String ADMIN_EMAIL_ELEM = "adminMail";
   /** Name of prefs file element */
   public static final String QUARANTINE_EMAIL_ELEM = "quarantineMail";
   /** Name of prefs file element */
   public static final String MODIFY_SUBJECT_ELEM = "modifySubject";
   /** Name of prefs file element */
   public static final String MODIFY_SUBJECT_TO_ELEM = "modifySubjectTo";
   /** Name of prefs file element */
   public static final String SPAM_ADMIN_EMAIL_ELEM = "spamAdminMail";
   /** Name of prefs file element */
   public static final String SPAM_QUARANTINE_EMAIL_ELEM = "spamQuarantineMail";
   /** Name of prefs file element */
   public static final String ADD_SPAM_INFO_HEADER_ELEM = "addSpamInfoHdr";
   /** Name of prefs file element */
   public static final String ADD_SPAM_DETECTED_HEADER_ELEM = "addSpamDetectedHdr";
   /** Name of prefs file element */
   public static final String TRIGGER_ACTION_ELEM = "triggerAction";
   /** Name of prefs file element */
   public static final String VIRUS_LOVERS_ELEM = "emailVirusLovers";
   /** Name of prefs file element */
   public static final String SPAM_LOVERS_ELEM = "emailSpamLovers";

   /**
    * These form element names have no javadoc. getValue returns each amavisd.conf variable of the
    * block starting at VIRUS_DESTINY up to its first semicolon. getValueRangeInHtml offers
    * D_BOUNCE, D_DISCARD and D_PASS for the four destiny names.
    */
   public static final String VIRUS_DESTINY_ELEM = "finalVirusDestiny";
   public static final String WARN_VIRUS_SENDER_ELEM = "warnVirusSender";
   public static final String WARN_VIRUS_RECIP_ELEM = "warnVirusRecip";
   public static final String SPAM_DESTINY_ELEM = "finalSpamDestiny";
   public static final String WARN_SPAM_SENDER_ELEM = "warnSpamSender";
   public static final String WARN_BANNED_SENDER_ELEM = "warnBannedSender";
   public static final String WARN_BANNED_RECIP_ELEM = "warnBannedRecip";
   public static final String WARN_BAD_HEADER_SENDER_ELEM = "warnHeaderSender";
   public static final String BANNED_DESTINY_ELEM = "finalBannedDestiny";
   public static final String BHEADER_DESTINY_ELEM = "finalBadHeaderDestiny";
            /**
             * Element name prefix for the blocked file extensions. getValue reads it with a
             * 1-based index from the list that getFileExtensions loaded at construction.
             */
            public static final String FILE_EXTENSION_ELEM = "extension";
   /** Name of prefs file element */
   public static final String MY_DOMAIN_ELEM = "myDomain";

            /**
             * Prefix of the element names for bayes submitter rows in getValue. setValue also
             * accepts it, compared ignoring case, and then rewrites the whole bayes_submitters
             * file.
             */
            public static final String BAYES_SUBMITTERS = "bayesSubmitters";

            /**
             * Element names of the two SpamAssassin switches. getValue reads local.cf through
             * ACTIVATE_BAYES and AUTO_LEARN, but setValue expects the config names "use_bayes" and
             * "auto_learn" instead.
             */
            public static final String ACTIVATE_BAYES_ELEM = "activateBayes";
   public static final String AUTO_LEARN_ELEM = "autoLearn";

   /**
    * Checkbox names for Postfix recipient restrictions. getValue answers "1" or "0" depending on
    * whether the trimmed restriction list cached in init holds the exact matching entry, for
    * example "reject_invalid_hostname" for INVALID_HOSTNAME.
    */
   public static final String INVALID_HOSTNAME = "invalidHostname";
   public static final String UNKNOWN_HOSTNAME = "unknownHostname";
   public static final String NON_FQDN_SENDER = "nonFqdnSender";
   public static final String CHECK_POLICY_SERVICE = "checkPolicyService";
   public static final String NON_FQDN_RECIPIENT = "nonFqdnRecipient";
   public static final String UNKNOWN_SENDER_DOMAIN = "unknownSenderDomain";
   public static final String CHECK_SENDER_ACCESS = "checkSenderAccess";
   public static final String UNVERIFIED_RECIPIENT = "unverifiedRecipient";

   /**
    * SASL element names. getValue reads SMTP_USER_NAME with a 1-based index from saslUsers and
    * returns curUser for USER_NAME_ELEM. For USE_SASL_AUTH it turns smtpd_sasl_auth_enable in
    * main.cf into "1" or "0".
    */
   public static final String SMTP_USER_NAME = "userName";
   public static final String USER_NAME_ELEM = "userNameElem";
   public static final String CHANGE_PASSWD = "changePass";
   public static final String USER_PASS1 = "userPass1";
   public static final String USER_PASS2 = "userPass2";
   public static final String USE_SASL_AUTH = "useSaslAuth";

   /* CONFIG  STRINGS */

   /** Constant (String) identifying the attribute which specifies whether SMTP auth is used or not. */
   public static final String SMTPD_SASL_AUTH_ENABLE = "smtpd_sasl_auth_enable";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String VIRUS_ADMIN = "$virus_admin";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String QUARANTINE_TO = "$virus_quarantine_to";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String MODIFY_SUBJECT = "$sa_spam_modifies_subj";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String MODIFY_SUBJECT_WITH = "$sa_spam_subject_tag";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String SPAM_ADMIN = "$spam_admin";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String SPAM_QUARANTINE_TO = "$spam_quarantine_to";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String ADD_SPAM_INFO = "$sa_tag_level_deflt";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String ADD_SPAM_DETECTED = "$sa_tag2_level_deflt";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String TRIGGER_ACTION = "$sa_kill_level_deflt";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String VIRUS_LOVERS = "@virus_lovers_acl";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String SPAM_LOVERS = "@spam_lovers_acl";
            /**
             * amavisd.conf variable names for warnings and final destinies. setValue's last branch
             * writes any of them with a trailing semicolon, and the matching getValue branch cuts
             * that semicolon off again.
             */
            public static final String VIRUS_DESTINY = "$final_virus_destiny";
            public static final String WARN_VIRUS_SENDER = "$warnvirussender";
            public static final String WARN_VIRUS_RECIP = "$warnvirusrecip";
            public static final String SPAM_DESTINY = "$final_spam_destiny";
            public static final String WARN_SPAM_SENDER = "$warnspamsender";
            public static final String WARN_BANNED_SENDER = "$warnbannedsender";
            public static final String WARN_BANNED_RECIP = "$warnbannedrecip";
            public static final String WARN_BAD_HEADER_SENDER = "$warnbadhsender";
            public static final String BANNED_DESTINY = "$final_banned_destiny";
            public static final String BAD_HEADER_DESTINY = "$final_bad_header_destiny";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String MY_DOMAIN = "$mydomain";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String ACTIVATE_BAYES = "use_bayes";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String AUTO_LEARN = "auto_learn";
   /** Constant (String) identifying the attribute of the config file. */
   public static final String UNDEFINED = "undef";

   /**
    * main.cf key whose value holds one restriction per line. init and
    * getSmtpdRecipientRestrictions both split it on newlines.
    */
   public static final String SMTPD_RESTRICTIONS = "smtpd_recipient_restrictions";

   /**
    * Element name of the rules update switch. Its state is stored only as the presence or absence
    * of the cron file at RULES_DU_JOUR_CRONJOB.
    */
   public static final String UPDATE_SA_RULES = "updateRules";

   /**
    * Complete amavisd.conf lines with the level 6.0. init appends them when the variable is
    * missing. For the kill level, init also writes the line over an existing value that contains
    * "$".
    */
   private static final String DEFAULT_TRIGGER_ACTION = "$sa_kill_level_deflt = 6.0;";
   private static final String DEFAULT_ADD_SPAM_DETECTED = "$sa_tag2_level_deflt = 6.0;";

   /**
    * Path of the rules update cron file relative to ConfigFile.getConfigDir(), set once when the
    * class loads. Both branches name the same file.
    */
   private static String RULES_DU_JOUR_CRONJOB;
   // Windows needs a backslash as path separator
   static {
      if (OperatingSystemInfo.isOSWindows()) {
         RULES_DU_JOUR_CRONJOB = "cron.d\\rulesdujour";
      } else {
         RULES_DU_JOUR_CRONJOB = "cron.d/rulesdujour";
      }
   }

   /** The amavisd.conf config file. */
   private CommonConfigHandler amavisdConfigHandler;
   /** The Postfix main.cf config file. */
   private CommonConfigHandler mainCFConfigHandler;
   /** The spam assasin config file. */
   private CommonConfigHandler saConfigHandler;
   /** The file with bayes submitters. */
   private ConfigAdapter bayesSubmittersConfigAdapter;
   /* The SMTP e-mail adresses which should get virus notifies */
   private Vector virusLovers;
   /* The SMTP e-mail adresses which should get spam notifies */
   private Vector spamLovers;
   /** The file extensions which will cause the mail to be blocked. */
   private Vector extensions;
   /* Holds all recipient restrictions. */
   private LinkedList smtpdRestrictions;
   /* All bayes submitters. */
   private Vector bayesSubmitters;
   /** Reflects all users in the SASL database. */
   private Vector saslUsers;

   /**
    * Set through setCurUser. getValue(USER_NAME_ELEM) returns it only when it is not blank, and
    * returns null otherwise.
    */
   private String curUser;

   /**
    * This Method initializes the handler.
    *
    * @throws ConfigFileException if the config file could not be found.
    *         MultiplicityException if there are multiple values in the config file which should be single.
    *         LanguageElemNotFoundException if there is an error in the language file.
    *         ElementNotFoundException if the element was not found.
    *         IOException if there is an IO error.
    *         ForbiddenCommandException if execution of a command is forbidden.
    *         ExitCodeException if a command has reported an error (a non-zero exit code).
    */
   private final void init(ControlInfo pControlInfo)
      throws ElementNotFoundException,
             MultiplicityException,
             LanguageElemNotFoundException,
             IOException,
             org.jdom.JDOMException,
             ConfigFileException,
             ForbiddenCommandException,
             ExitCodeException {

      // add ADD_SPAM_DETECTED and TRIGGER_ACTION if they are missing
      if (amavisdConfigHandler.getPos(AmavisConfigHandler.ADD_SPAM_DETECTED) < 0) {
         // addLine at size() + 1 places the default after the current last line, so the positions
         // of existing lines do not change. The new line is held in the handler until a commit.
         amavisdConfigHandler.addLine(amavisdConfigHandler.size() + 1, AmavisConfigHandler.DEFAULT_ADD_SPAM_DETECTED, true);
      }
      // The check is repeated for the kill level so that both lines exist before getValue cuts
      // them at their semicolons.
      if (amavisdConfigHandler.getPos(AmavisConfigHandler.TRIGGER_ACTION) < 0) {
         amavisdConfigHandler.addLine(amavisdConfigHandler.size() + 1, AmavisConfigHandler.DEFAULT_TRIGGER_ACTION, true);
      }
      // make sure the trigger action is a number
      if (amavisdConfigHandler.getValue(AmavisConfigHandler.TRIGGER_ACTION).indexOf("$") >= 0) {
         // A value such as "$sa_tag2_level_deflt;" contains "$", so the whole default line
         // replaces it at the position of the existing line.
         amavisdConfigHandler.replaceLine(amavisdConfigHandler.getPos(AmavisConfigHandler.TRIGGER_ACTION), AmavisConfigHandler.DEFAULT_TRIGGER_ACTION);
         // The file is closed and committed at once, and a new CommonConfigHandler is built on the
         // same path with the constructor's settings. In this case only, the default lines
         // appended above are committed along with it; otherwise they wait for commitHandler.
         // virusLovers, spamLovers and extensions were already read from the previous handler.
         amavisdConfigHandler.closeFile();
         amavisdConfigHandler.commit(pControlInfo);
         amavisdConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "amavis/" + "amavisd.conf", "=", "#" , "\n", false, "\t");
      }

      // Restrictions are cached trimmed, so the contains checks in getValue ignore indentation.
      // The cache is built only here and is not refreshed by setValue(SMTPD_RESTRICTIONS), whereas
      // getRbls rereads main.cf on every call.
      StringTokenizer tokenizer = new StringTokenizer(mainCFConfigHandler.getValue(SMTPD_RESTRICTIONS), "\n");
      smtpdRestrictions = new LinkedList();
      while (tokenizer.hasMoreTokens()) {
         smtpdRestrictions.add(tokenizer.nextToken().trim());
      }
      // Copy of the bayes_submitters lines. getValue and getNrOfBayesSubmitters read this copy,
      // and setValue(BAYES_SUBMITTERS) does not update it.
      bayesSubmitters = new Vector(bayesSubmittersConfigAdapter.getContent());

      // SASL users are listed only once, here. setSaslUsers compares new values against this list.
      saslUsers = getSaslUsers(pControlInfo);
   }

   /**
    * This Method commits all the changes made to the table.
    *
    * @throws IOException if there is an IO error.
    */
   public void commitHandler(ControlInfo pControlInfo) throws IOException {
      // Each file is closed before its commit. The cron file is not handled here because
      // setValue(UPDATE_SA_RULES) commits it immediately.
      saConfigHandler.closeFile();
      saConfigHandler.commit(pControlInfo);
      mainCFConfigHandler.closeFile();
      mainCFConfigHandler.commit(pControlInfo);
      bayesSubmittersConfigAdapter.closeFile();
      bayesSubmittersConfigAdapter.commit(pControlInfo);
      amavisdConfigHandler.closeFile();
      amavisdConfigHandler.commit(pControlInfo);
   }

   /**
    * This Method is the implementation of the interface ConfigHandler
    *
    * @return The value you ask for as a String
    *
    * @throws ElementNotFoundException if the element is not found in the config file.
    *         MultiplicityException if there is more than one value in the config file.
    *         LanguageElemNotFoundException if the desired info is not found in the language file.
    *         IOException if there is an IO error.
    *         ConfigFileException if the config file could not be found.
    */
   public String getValue(String pElemName)
      throws ElementNotFoundException,
             MultiplicityException,
             IOException,
             org.jdom.JDOMException,
             LanguageElemNotFoundException,
             ConfigFileException {

      // The two notification texts are not read from any file, so they always come back empty.
      if (pElemName.equals(SUBJECT_NOTIFY_EMAIL_ELEM)) {
         return "";
      } else if (pElemName.equals(NOTIFY_EMAIL_TEXT_ELEM)) {
         return "";
      } else if (pElemName.equals(ADMIN_EMAIL_ELEM)) {
         // A quoted address such as "'virusalert@host';" is read from the second character up to
         // the last single quote, giving "virusalert@host". A value starting with "undef" reads as
         // empty. The opening quote is assumed to be the first character.
         if (amavisdConfigHandler.getValue(VIRUS_ADMIN).startsWith(UNDEFINED)) {
            return "";
         } else {
            return amavisdConfigHandler.getValue(VIRUS_ADMIN).substring(1, amavisdConfigHandler.getValue(VIRUS_ADMIN).lastIndexOf("'"));
         }
      } else if (pElemName.equals(QUARANTINE_EMAIL_ELEM)) {
         if (amavisdConfigHandler.getValue(QUARANTINE_TO).startsWith(UNDEFINED)) {
            return "";
         } else {
            return amavisdConfigHandler.getValue(QUARANTINE_TO).substring(1, amavisdConfigHandler.getValue(QUARANTINE_TO).lastIndexOf("'"));
         }
      } else if (pElemName.equals(MODIFY_SUBJECT_ELEM)) {
         // Flag and level values are cut at the first semicolon, so "1;" gives "1". A value
         // without ";" makes substring throw StringIndexOutOfBoundsException, because indexOf
         // returns -1.
         return amavisdConfigHandler.getValue(MODIFY_SUBJECT).substring(0, amavisdConfigHandler.getValue(MODIFY_SUBJECT).indexOf(";"));
      } else if (pElemName.equals(MODIFY_SUBJECT_TO_ELEM)) {
         if (amavisdConfigHandler.getValue(MODIFY_SUBJECT_WITH).startsWith(UNDEFINED)) {
            return "";
         } else {
            // The tag is taken from between the first and last single quotes and then trimmed, so
            // "'***SPAM*** ';" gives "***SPAM***".
            return amavisdConfigHandler.getValue(MODIFY_SUBJECT_WITH).substring(amavisdConfigHandler.getValue(MODIFY_SUBJECT_WITH).indexOf("'") + 1,
                                                           amavisdConfigHandler.getValue(MODIFY_SUBJECT_WITH).lastIndexOf("'")).trim();
         }
      } else if (pElemName.equals(SPAM_ADMIN_EMAIL_ELEM)) {
         if (amavisdConfigHandler.getValue(SPAM_ADMIN).startsWith(UNDEFINED)) {
            return "";
         } else {
            return  amavisdConfigHandler.getValue(SPAM_ADMIN).substring(1, amavisdConfigHandler.getValue(SPAM_ADMIN).lastIndexOf("'"));
         }
      } else if (pElemName.equals(SPAM_QUARANTINE_EMAIL_ELEM)) {
         if (amavisdConfigHandler.getValue(SPAM_QUARANTINE_TO).startsWith(UNDEFINED)) {
            return "";
         } else {
            return amavisdConfigHandler.getValue(SPAM_QUARANTINE_TO).substring(1, amavisdConfigHandler.getValue(SPAM_QUARANTINE_TO).lastIndexOf("'"));
         }
      } else if (pElemName.equals(ADD_SPAM_INFO_HEADER_ELEM)) {
         return amavisdConfigHandler.getValue(ADD_SPAM_INFO).substring(0, amavisdConfigHandler.getValue(ADD_SPAM_INFO).indexOf(";"));
      } else if (pElemName.equals(ADD_SPAM_DETECTED_HEADER_ELEM)) {
         return amavisdConfigHandler.getValue(ADD_SPAM_DETECTED).substring(0, amavisdConfigHandler.getValue(ADD_SPAM_DETECTED).indexOf(";"));
      } else if (pElemName.equals(TRIGGER_ACTION_ELEM)) {
         return amavisdConfigHandler.getValue(TRIGGER_ACTION).substring(0, amavisdConfigHandler.getValue(TRIGGER_ACTION).indexOf(";"));
      } else if (pElemName.startsWith(RBLDOMAINS)) {
         // The index derived from the element name is treated as 1-based: index 2 returns the
         // second entry of getRbls(), which is recomputed from main.cf on each call.
         int pos = Helper.getElementIndex(pElemName);
         return (String) getRbls().get(pos - 1);
      } else if (pElemName.startsWith(BAYES_SUBMITTERS)) {
         // Returns the first tab-separated field of the cached submitter line selected by the
         // 1-based index.
         String entry = (String) bayesSubmitters.get(Helper.getElementIndex(pElemName) - 1);
         // get login
         return Helper.getToken(entry, "\t", 1);
      } else if (pElemName.startsWith(VIRUS_LOVERS_ELEM)) {
           int pos = Helper.getElementIndex(pElemName);
           // An index of 0 or less skips the lookup and falls through to the final return null. An
           // index larger than the list size makes elementAt throw ArrayIndexOutOfBoundsException.
           if (pos > 0) {
              return (String) virusLovers.elementAt(pos - 1);
           }
      } else if (pElemName.startsWith(SPAM_LOVERS_ELEM)) {
           int pos = Helper.getElementIndex(pElemName);
           if (pos > 0) {
              return (String) spamLovers.elementAt(pos - 1);
           }
      } else if (pElemName.startsWith(VIRUS_DESTINY_ELEM)) {
         // Destiny names are matched with startsWith and warning names with equals. Both return
         // the amavis value up to its first semicolon, so "D_BOUNCE;" gives "D_BOUNCE".
         return amavisdConfigHandler.getValue(VIRUS_DESTINY).substring(0, amavisdConfigHandler.getValue(VIRUS_DESTINY).indexOf(";"));
      } else if (pElemName.equals(WARN_VIRUS_SENDER_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_VIRUS_SENDER).substring(0, amavisdConfigHandler.getValue(WARN_VIRUS_SENDER).indexOf(";"));
      } else if (pElemName.equals(WARN_VIRUS_RECIP_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_VIRUS_RECIP).substring(0, amavisdConfigHandler.getValue(WARN_VIRUS_RECIP).indexOf(";"));
      } else if (pElemName.startsWith(SPAM_DESTINY_ELEM)) {
         return amavisdConfigHandler.getValue(SPAM_DESTINY).substring(0, amavisdConfigHandler.getValue(SPAM_DESTINY).indexOf(";"));
      } else if (pElemName.equals(WARN_SPAM_SENDER_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_SPAM_SENDER).substring(0, amavisdConfigHandler.getValue(WARN_SPAM_SENDER).indexOf(";"));
      } else if (pElemName.startsWith(BANNED_DESTINY_ELEM)) {
         return amavisdConfigHandler.getValue(BANNED_DESTINY).substring(0, amavisdConfigHandler.getValue(BANNED_DESTINY).indexOf(";"));
      } else if (pElemName.startsWith(BHEADER_DESTINY_ELEM)) {
         return amavisdConfigHandler.getValue(BAD_HEADER_DESTINY).substring(0, amavisdConfigHandler.getValue(BAD_HEADER_DESTINY).indexOf(";"));
      } else if (pElemName.equals(WARN_BANNED_SENDER_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_BANNED_SENDER).substring(0, amavisdConfigHandler.getValue(WARN_BANNED_SENDER).indexOf(";"));
      } else if (pElemName.equals(WARN_BANNED_RECIP_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_BANNED_RECIP).substring(0, amavisdConfigHandler.getValue(WARN_BANNED_RECIP).indexOf(";"));
      } else if (pElemName.equals(WARN_BAD_HEADER_SENDER_ELEM)) {
         return amavisdConfigHandler.getValue(WARN_BAD_HEADER_SENDER).substring(0, amavisdConfigHandler.getValue(WARN_BAD_HEADER_SENDER).indexOf(";"));
      } else if (pElemName.startsWith(FILE_EXTENSION_ELEM)) {
         // Extensions come from the list read in the constructor, so changes made by
         // setFileExtensions do not show up here until a new handler is built.
         int pos = Helper.getElementIndex(pElemName);
         if (pos > 0) {
            return (String) extensions.elementAt(pos - 1);
         }
      } else if (pElemName.equals(ACTIVATE_BAYES_ELEM)) {
         // local.cf values are returned as the handler gives them, with no semicolon cut.
         return saConfigHandler.getValue(ACTIVATE_BAYES);
      } else if (pElemName.equals(AUTO_LEARN_ELEM)) {
         return saConfigHandler.getValue(AUTO_LEARN);
      } else if (pElemName.equals("$hdrfrom_notify_sender")) {
         // This literal is both the element name and the amavisd.conf key. The value is returned
         // whole, including any semicolon.
         return amavisdConfigHandler.getValue("$hdrfrom_notify_sender");
      } else if (pElemName.equals(INVALID_HOSTNAME)) {
         // Each restriction test needs an exact match with one trimmed line. A line with a
         // trailing comma, such as "reject_invalid_hostname,", reads as "0".
         if (smtpdRestrictions.contains("reject_invalid_hostname")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(UNKNOWN_HOSTNAME)) {
         if (smtpdRestrictions.contains("reject_unknown_hostname")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(NON_FQDN_SENDER)) {
         if (smtpdRestrictions.contains("reject_non_fqdn_sender")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(CHECK_POLICY_SERVICE)) {
         // The policy and sender-access checks include their arguments. Only these exact strings,
         // with single spaces, count as enabled.
         if (smtpdRestrictions.contains("check_policy_service unix:private/spf")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(NON_FQDN_RECIPIENT)) {
         if (smtpdRestrictions.contains("reject_non_fqdn_recipient")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(UNKNOWN_SENDER_DOMAIN)) {
         if (smtpdRestrictions.contains("reject_unknown_sender_domain")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(CHECK_SENDER_ACCESS)) {
         if (smtpdRestrictions.contains("check_sender_access hash:/etc/postfix/sender_verification")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(UNVERIFIED_RECIPIENT)) {
         if (smtpdRestrictions.contains("reject_unverified_recipient")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals(USER_NAME_ELEM)) {
         // A blank or null curUser falls through to null rather than returning an empty string.
         if (!Helper.isBlank(curUser)) {
            return curUser;
         }
      } else if (pElemName.startsWith(SMTP_USER_NAME)) {
         int pos = Helper.getElementIndex(pElemName);
         // 1-based index into the saslUsers list loaded in init. An index of 0 becomes -1, and get
         // throws.
         return (String) saslUsers.get(pos - 1);
      } else if (pElemName.equals(USE_SASL_AUTH)) {
         // Any value other than exactly "yes", including "Yes", gives "0".
         if (mainCFConfigHandler.getValue(SMTPD_SASL_AUTH_ENABLE).equals("yes")) {
            return "1";
         } else {
            return "0";
         }
      } else if (pElemName.equals("myhostname")) {
         return mainCFConfigHandler.getValue(pElemName);
      } else if (pElemName.equals(UPDATE_SA_RULES)) {
         // An existing cron file gives "1". A missing file falls through to null, not "0".
         if (Helper.fileExists(ConfigFile.getConfigDir() + RULES_DU_JOUR_CRONJOB)) {
            return "1";
         }
      }
      // Reached by unknown names and by branches above that found nothing, so callers must expect
      // null.
      return null;
   }

   /**
    * This Method is here because of Interface
    *
    * @return The default value you ask for as a String
    */
   public String getDefaultValue(String pElemName)
      throws ElementNotFoundException,
             MultiplicityException,
             IOException,
             org.jdom.JDOMException,
             LanguageElemNotFoundException {
       // No defaults are defined; every name gives null.
       return null;
   }

   /**
    * This Method returns the number of virus lovers.
    *
    * @return The number of virus lovers.
    */
   public int getNrOfEmails() {
      // Like the three counts below, this is the size of a list loaded once at construction. None
      // of the setters shown here change these lists.
      return virusLovers.size();
   }

   /**
    * This Method returns the number of spam lovers.
    *
    * @return The number of spam lovers.
    */
   public int getNrOfSpamLovers() {
      return spamLovers.size();
   }

   /**
    * This Method returns the number of file extensions which will cause the mail to be blocked
    *
    * @return the number of blocked file extensions.
    */
   public int getNrOfExtensions() {
      return extensions.size();
   }

   /**
    * This Method returns the number of SMTP users.
    *
    * @return the number of SMTP users.
    */
   public int getNrOfSmtpUsers() {
      return saslUsers.size();
   }

   /**
    * This Method is the implementation of the Interface ConfigHandler.
    * It returns a String with HTML (optional) options between <select>
    * and </select> , what you build with it, this is up to you.
    *
    * @param pElemName  the Name of the desired element
    */
   public String getValueRangeInHtml(String pElemName) throws IOException, org.jdom.JDOMException, LanguageElemNotFoundException {
      StringBuffer result = new StringBuffer();
      // Names are compared ignoring case. Option values are amavis D_ constants, their labels
      // appear only inside HTML comments, and no closing option tags are emitted. Any other name
      // yields "".
      if (pElemName.equalsIgnoreCase(VIRUS_DESTINY_ELEM) || pElemName.equalsIgnoreCase(SPAM_DESTINY_ELEM) ||
          pElemName.equalsIgnoreCase(BHEADER_DESTINY_ELEM) || pElemName.equalsIgnoreCase(BANNED_DESTINY_ELEM)) {
         result.append("<option value=\"D_BOUNCE\"><!--bounce-->");
         result.append("<option value=\"D_DISCARD\"><!--discard-->");
         result.append("<option value=\"D_PASS\"><!--pass-->");
      }
      return result.toString();
   }

   /**
    * This Method is the implementation of the interface ConfigHandler.
    *
    * @param pElemName  the Name of the desired element.
    *        pString    the String you want to set.
    *
    *  @throws MultiplicityException if there is more than one value which should be single in the config file.
    *          ForbiddenCommandException if execution of a command is forbidden.
    *          ElementNotFoundException if the element was not found.
    *          LanguageElemNotFoundException if the desired info is not found in the language file.
    *          IOException if there is an IO error.
    *          JDOMException if there is an xml error.
    *          ConfigFileException if the config file could not be found.
    */
   public void setValue(String pElemName, String pString, ControlInfo pControlInfo)
      throws MultiplicityException,
             ForbiddenCommandException,
             ElementNotFoundException,
             LanguageElemNotFoundException,
             IOException,
             org.jdom.JDOMException,
             ConfigFileException {
       // setValue uses different keys from getValue. The bayes switches use their local.cf names,
       // main.cf options use their own key names, and every key not matched below goes to
       // amavisd.conf.
       if (pElemName.equals(ACTIVATE_BAYES) || pElemName.equals(AUTO_LEARN)) {
         saConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equals(RBLDOMAINS) || pElemName.equals("mydomain") || pElemName.equals("myhostname")) {
         mainCFConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equals("mynetworks")) {
         mainCFConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equals("myinternaldomains")) {
         mainCFConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equals("message_size_limit")) {
         // message_size_limit passes through Helper.convertToBytes with the unit "MB" before it is
         // written. mailbox_size_limit is written as given.
         mainCFConfigHandler.setValue(pElemName, Helper.convertToBytes(pString, "MB"), pControlInfo);
       } else if (pElemName.equals("mailbox_size_limit")) {
         mainCFConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equals(SMTPD_RESTRICTIONS)) {
         mainCFConfigHandler.setValue(pElemName, pString, pControlInfo);
       } else if (pElemName.equalsIgnoreCase(BAYES_SUBMITTERS)) {
         // delete all bayes submitters first since this config file (bayes_submitters)
         // is so easy structured, we then add every value again.
         int nr = getNrOfBayesSubmitters();
         // Lines are removed from the last position down to 1, so each removal leaves the
         // positions still to be removed unchanged. The count is the size of the bayesSubmitters
         // copy cached in init.
         while (nr > 0) {
            bayesSubmittersConfigAdapter.removeLine(nr--);
         }
         if (!Helper.isBlank(pString)) {
            // The whole string becomes one new line. A blank string leaves the file empty.
            bayesSubmittersConfigAdapter.addLine(pString);
         }
      } else if (pElemName.equals(SMTPD_SASL_AUTH_ENABLE)) {
         mainCFConfigHandler.setValue(SMTPD_SASL_AUTH_ENABLE, pString, pControlInfo);
      } else if (pElemName.equals(UPDATE_SA_RULES)) {
         // Only exactly "0" removes the job. Any other value, including "", creates or rewrites
         // it.
         if (pString.equals("0")) {
            Helper.deleteFile(ConfigFile.getConfigDir() + RULES_DU_JOUR_CRONJOB);
         } else {
            Helper.createNewGibFile(ConfigFile.getConfigDir() + RULES_DU_JOUR_CRONJOB);
            BasicConfigHandler cronConfAdapter = new ConfigAdapter(ConfigFile.getConfigDir() + RULES_DU_JOUR_CRONJOB);
            // the job's one line replaces the one of an earlier save
            while (cronConfAdapter.size() > 0) cronConfAdapter.removeLine(1);
            // The job runs daily as root. The minute comes from getRandomIntAsString(60) and the
            // hour from getRandomIntAsString(24). It calls the rules script only when that script
            // is executable.
            cronConfAdapter.addLine(Helper.getRandomIntAsString(60) + " " + Helper.getRandomIntAsString(24)
                  + " * * *\troot\tif [ -x /etc/spamassassin/rdj/my_rules_du_jour ]; then /etc/spamassassin/rdj/my_rules_du_jour; fi");
            cronConfAdapter.closeFile();
            // Unlike the other settings, this file is committed immediately rather than in
            // commitHandler.
            cronConfAdapter.commit(pControlInfo);
         }
      } else {
         // The semicolon appended here is what the getValue branches cut at: "6.0" is stored as
         // "6.0;" and reads back as "6.0". An input of "6.0;" is stored as "6.0;;" and still reads
         // back as "6.0".
         amavisdConfigHandler.setValue(pElemName, new StringBuffer().append(pString).append(";").toString(), pControlInfo);
      }
   }

   /**
    * This Method iterates through an amavis config list and returns
    * all consisting email addresses.
    *
    * @param pListName Name of the list which is to be iterated through
    * @return           All email addresses in the list
    * @throws           ElementNotFoundException if the element was not found.
    *          MultiplicityException if there is more than one value which should be single in the config file.
    *          LanguageElemNotFoundException if the desired info is not found in the language file.
    *          IOException if there is an IO error.
    *          JDOMException if there is an xml error.
    */
   protected Vector getList(String pListName)
      throws ElementNotFoundException,
             MultiplicityException,
             LanguageElemNotFoundException,
             IOException,
             org.jdom.JDOMException {
      // The list value is split on single spaces, and only tokens whose first character is a
      // single quote are kept. Each token is cut just before its last quote, so "'a@host'," gives
      // "a@host".
      Vector tmpVec = new Vector();
      String listOfEmails = amavisdConfigHandler.getValue(pListName);
      StringTokenizer tokenizer = new StringTokenizer(listOfEmails, " ");

      while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if ((token.equals("(") || token.equals(");")) && token.equals("qw(")) {
               continue;
            }
            if (token.indexOf("'") == 0) {
               // for the local domains the character after the quote is cut away too
               String tmpString;
               if (pListName.equals("@local_domains_acl")) {
                  // For local domains the cut starts at index 2, so "'.host'" gives "host".
                  tmpString = token.substring(2, token.lastIndexOf("'"));
               } else {
                  tmpString = token.substring(1, token.lastIndexOf("'"));
               }
               tmpVec.addElement(tmpString);
            }

      }
      return tmpVec;
   }

   /**
    * This Method iterates through the list of file extensions which will cause the mail to be blocken.
    * The file extensions are read from the second line after "$banned_filename_re = new_RE(".
    *
    * @return           All file extensions in the list
   */
   private final Vector getFileExtensions() {
      Vector tmpVec = new Vector();
      // The extension line is the second line after the "$banned_filename_re = new_RE(" line, at
      // the position getPos reports for it.
      int pos = amavisdConfigHandler.getPos("$banned_filename_re = new_RE(") + 2;
      String fileRegex = amavisdConfigHandler.readLine(pos);
      String begin = fileRegex.substring(0, fileRegex.indexOf("(") + 1);
      String rest = fileRegex.substring(fileRegex.indexOf(")"));
      // The text between the first "(" and the first ")" is split on "|" and trimmed. A line such
      // as "qr'.\.(exe|com)$'i," gives "exe" and "com". If either bracket is missing, substring
      // throws.
      String fileExtensions = fileRegex.substring(fileRegex.indexOf("(") + 1, fileRegex.indexOf(")"));
      StringTokenizer tokenizer = new StringTokenizer(fileExtensions, "|");
      while (tokenizer.hasMoreTokens()) {
         tmpVec.addElement(tokenizer.nextToken().trim());
      }

      return tmpVec;
   }

   /**
    * This method adds the specified file extensions to the amavisd config file.
    *
    * @param fileExtensions The file extensions.
    */
   public void setFileExtensions(String[] fileExtensions) {
      // The line is rebuilt from everything up to and including its first "(", then the new
      // extensions joined with "|", then everything from its first ")" on. With {"exe","bat"},
      // "qr'.\.(exe|com)$'i," becomes "qr'.\.(exe|bat)$'i,".
      String fileEnding = Helper.getStringFromArray(fileExtensions, "|");
      int pos = amavisdConfigHandler.getPos("$banned_filename_re = new_RE(") + 2;
      String fileRegex = amavisdConfigHandler.readLine(pos);
      String begin = fileRegex.substring(0, fileRegex.indexOf("(") + 1);
      String rest = fileRegex.substring(fileRegex.indexOf(")"));
      // The change stays in the handler until commitHandler. The extensions list, and therefore
      // getNrOfExtensions, keeps its value from construction.
      amavisdConfigHandler.replaceLine(amavisdConfigHandler.getPos("$banned_filename_re = new_RE(") + 2, new StringBuffer().append(begin).append(fileEnding).append(rest).toString());
   }

   /**
    * Counts RBL targets by rereading main.cf on every call.
    */
   public int getNrOfRblDomains() throws LanguageElemNotFoundException, org.jdom.JDOMException, IOException, MultiplicityException, ElementNotFoundException {
      return getRbls().size();
   }

   /**
    * Size of the copy made in init. It does not reflect later setValue calls.
    */
   public int getNrOfBayesSubmitters() throws LanguageElemNotFoundException, org.jdom.JDOMException, IOException, MultiplicityException, ElementNotFoundException  {
      return bayesSubmitters.size();
   }

   public Vector getSmtpdRecipientRestrictions() throws LanguageElemNotFoundException, LanguageElemNotFoundException, IOException, org.jdom.JDOMException, MultiplicityException, ElementNotFoundException  {
      // Unlike the cache built in init, these lines are neither trimmed nor cached; main.cf is
      // read again on every call.
      StringTokenizer tokenizer = new StringTokenizer(mainCFConfigHandler.getValue(SMTPD_RESTRICTIONS), "\n");
      Vector v = new Vector();
      while (tokenizer.hasMoreTokens()) {
         v.add(tokenizer.nextToken());
      }
      return v;
   }

   public Vector getRbls() throws ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, LanguageElemNotFoundException, IOException, org.jdom.JDOMException {
      Vector rdomains = getSmtpdRecipientRestrictions();
      Vector d = new Vector();
      for (int i = 0; i < rdomains.size(); i++) {
          // A line "reject_rbl_client X" contributes X, its second space-separated token. A line
          // with leading spaces does not start with the prefix and is skipped.
          if (((String) rdomains.get(i)).startsWith("reject_rbl_client")) {
            d.add(Helper.getToken(((String) rdomains.get(i)), " ", 2));
         }
      }
      return d;
   }

   public Vector getSaslUsers(ControlInfo pControlInfo) throws ConfigFileException, ForbiddenCommandException, ExitCodeException, IOException {
      Vector users = new Vector();
      StringTokenizer tokenizer;
      if (! OperatingSystemInfo.isOSWindows()) {
         // sasldblistusers2 prints lines like "user1@host: userPassword", and the part before the
         // first "@" is kept, giving "user1". On Windows, a fixed two-line string is parsed
         // instead.
         tokenizer = new StringTokenizer(Command.executeCommand("sasldblistusers2", false, pControlInfo, null), "\n");
      } else {
         String jobs = "user1@gibraltar: userPassword\n"
                     + "user2@gibraltar: userPassword\n";
         tokenizer = new StringTokenizer(jobs, "\n");
      }
      String currentLine;
      while (tokenizer.hasMoreTokens()) {
         currentLine = tokenizer.nextToken();
         // Lines containing "can't getkeyhandle" are skipped so that this message is not taken as
         // a user name.
         if (currentLine.indexOf("can't getkeyhandle") < 0) {
            users.add(Helper.getToken(currentLine, "@", 1));
         }
      }
      return users;
   }

   public void setSaslUsers(LinkedList pNewValues, ControlInfo pControlInfo) throws ConfigFileException, ForbiddenCommandException, ExitCodeException, IOException, ElementNotFoundException, MultiplicityException, LanguageElemNotFoundException, org.jdom.JDOMException {
      LinkedList l = new LinkedList(saslUsers);
      // For each name that Helper.getDeletions returns for the loaded list and pNewValues,
      // saslpasswd2 -d runs with the realm set to main.cf's myhostname. The cached saslUsers is
      // left as it was.
      LinkedList deletions = Helper.getDeletions(l, pNewValues);
      for (int i = 0; i < deletions.size(); i++) {
         if (! OperatingSystemInfo.isOSWindows()) {
            Command.executeCommand(new StringBuffer().append("saslpasswd2 -d ").append((String) deletions.get(i)).append(" -u ").append(mainCFConfigHandler.getValue("myhostname")).toString(), true, pControlInfo, null);
         } else {
            // On Windows only a message is printed, and no user database is touched.
            System.out.println(new StringBuffer("... removing user ").append((String) deletions.get(i)).toString());
         }
      }
   }

   public String getCurUser() {
      return curUser;
   }

   /**
    * Stored for getValue(USER_NAME_ELEM). No file is changed.
    */
   public void setCurUser(String pCurUser) {
      curUser = pCurUser;
   }

   /**
    * Returns the position of a config option in main.cf.
    *
    * @param pName the name of the config option.
    *
    * @return the position of the config option.
    */
   public int getPosInMainCf(String pName) {
      // Returns the position exactly as the handler reports it. init treats values below 0 as
      // meaning the option is absent.
      return mainCFConfigHandler.getPos(pName);
   }

   /**
    * Removes a line from main.cf.
    *
    * @param pPosition the position of the line.
    *
    * @return the removed line.
    */
   public String removeLineInMainCf(int pPosition) {
      // The removal is held in the main.cf handler until commitHandler commits it.
      return mainCFConfigHandler.removeLine(pPosition);
   }

   /**
    * Adds a line to main.cf.
    *
    * @param pLine     the line to add.
    * @param pPosition the position of the line.
    */
   public void addLineInMainCf(String pLine, int pPosition) {
      // The parameter order is the reverse of the handler's addLine(position, line). The line is
      // written only by commitHandler.
      mainCFConfigHandler.addLine(pPosition, pLine);
   }

   /**
    * This Constructor calls the Method which gets the config values
    * Params: ControlInfo
    */
   public AmavisConfigHandler(ControlInfo pControlInfo)
      throws ConfigFileException,
             IOException,
             MultiplicityException,
             LanguageElemNotFoundException,
             ElementNotFoundException,
             org.jdom.JDOMException,
             ForbiddenCommandException,
             ExitCodeException {

      // All four handlers must exist before getList and getFileExtensions read amavisd.conf. init
      // runs last because it may replace amavisdConfigHandler after those lists have been read.
      amavisdConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "amavis/" + "amavisd.conf", "=", "#" , "\n", false, "\t");
      mainCFConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "postfix/" + "main.cf", "=", "#" , "\n", false, "\t");
      saConfigHandler = new CommonConfigHandler(ConfigFile.getConfigDir() + "spamassassin/" + "local.cf", " ", "#" , "\n", false, "\t");
      bayesSubmittersConfigAdapter = new ConfigAdapter(ConfigFile.getConfigDir() + "postfix/" + "bayes_submitters");
      // The lover lists and extensions are read only here, so the getNrOf methods and indexed
      // getValue lookups always reflect the file as it was at construction.
      virusLovers = getList(VIRUS_LOVERS);
      spamLovers = getList(SPAM_LOVERS);
      extensions = getFileExtensions();

      init(pControlInfo);
   }

}
