package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.base.config.BasicConfigHandler;
import at.gibraltar.webadmin.base.config.CommonConfigHandler;
import at.gibraltar.webadmin.base.config.ConfigAdapter;
import at.gibraltar.webadmin.base.config.ElementNotFoundException;
import at.gibraltar.webadmin.base.config.MultiplicityException;
import at.gibraltar.webadmin.base.datainput.SemanticException;
import at.gibraltar.webadmin.base.datainput.SyntaxException;
import at.gibraltar.webadmin.base.language.LanguageElemNotFoundException;
import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;
import at.gibraltar.webadmin.modules.postfix.AmavisConfigHandler;
import at.gibraltar.webadmin.modules.postfix.PostfixConfigHandler;
import at.gibraltar.webadmin.modules.services.Services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;

import org.jdom.JDOMException;

    /** This class handles the AutoUpdate Functionalities of Gibraltar.
     * 				 
     */
    public class AutoUpdater {
        /** Constant for current Directory */
        private static final String CURRENT_DIR ="./";
        /** Constant for the Directory which holds the update log. */
        private static final String GIBRALTAR_FOLDER = "gibraltar/";
        /** Constant for part 1 of a message, which lets the system decide what to update. */
        private static final String UPDATELOG_NOT_UPDATING_STRING_PART1 = "Not updating changed file ";
        /** Constant for part 2 of a message, which lets the system decide what to update. */
        private static final String UPDATELOG_NOT_UPDATING_STRING_PART2 = ", please update manually";
        /** Constant for an message, which lets the system know, that it successfully
         * updated a file.          
         */
        private static final String UPDATELOG_UPDATING_STRING = "Updating file ";
        /** Constant to setup amavis user account.*/                      
        private static final String SPAM_USER_ACCOUNT = "spam_submission:        |\"/usr/bin/sa-learn --spam --no-rebuild \"";
        /** Constant to setup amavis user account.*/
        private static final String NOSPAM_USER_ACCOUNT = "nospam_submission:      |\"/usr/bin/sa-learn --ham --no-rebuild \"";
        /** Constant to setup amavis user account.*/ 
        private static final String CLAMAV_USER_ACCOUNT = "clamav: root";
        private static final String SQUID_CONF_OLD_KAV_LINE = "load_module /usr/lib/squid/genvscan.so \"/system/content/kav/bin/aveclient -s -p /var/run/aveserver\"";
        private static final String SQUID_CONF_KAV_LINE = "load_module /usr/lib/squid/kavscan.so /var/run/aveserver";        
        /** Constant describing the file main.cf. */
        private static final String POSTFIX_MAIN_CF = "postfix/main.cf";
        /** Constant describing the file master.cf. */ 
        private static final String POSTFIX_MASTER_CF = "postfix/master.cf";
        /** Constant describing the replaced file master.cf. */ 
        private static final String POSTFIX_MASTER_CF_OLD = POSTFIX_MASTER_CF + ".replaced";
        /** Constant describing the file aliases. */
        private static final String ALIASES = "aliases";
        /** Constant describing the file squid.conf. */
        private static final String SQUID_CONF = "squid.conf";
        /** Constant describing the file gibraltar/config. */    
        private static final String GIB_CONF = "gibraltar/config";
        /** Constant describing the file runlevel.conf. */
        private static final String RUNLEVEL_CONF = "runlevel.conf";    
        /** The old Gibraltar Version we should update from. */
        private String oldVersion;
        /** The new Gibraltar Version we should update to. */
        private String newVersion;
        /** An mostly needed handle for the executeCommand function.*/
        private ControlInfo ci;
        /** The update log, the system logs which files to update and has already updated.*/  
        private String updateLogFile;
        /** The Gibraltar Configuration Dir in which all files are located.*/
        private String configDir;
        /** The Configuration Adapter for the Update Log. */
        private ConfigAdapter updatelog;
        /** A variable which logs the last changed configuration file. */
        private String errorOnUpdateIn;
                
        /** This method is our update method. Depending on the
         * actual old Version and the actual new Version this function
         * performs required functionalities.
         * @return true, if it successfully updated and false if an error occurred.
         */
        public boolean doUpdate() throws ExitCodeException, ForbiddenCommandException, JDOMException, LanguageElemNotFoundException, ConfigFileException, IOException{                        
            // Any failure while opening the update log or checking it counts as nothing to do, so
            // doUpdate then returns true and changes no files.
            try{
                updatelog = new ConfigAdapter(updateLogFile);
                // alreadyUpdated runs checkAliases again before it looks at the log.
                if (alreadyUpdated()){
                    return true;
                }
            }catch (Exception e){
                return true;
            }
            System.out.println("Start AutoUpdating ... ");
            // Only the exact version pairs 2.0 to 2.1 and 2.1 to 2.2 are handled. Any other pair
            // returns false without touching a file.
            if (oldVersion.equals("2.0") && newVersion.equals("2.1")){ 
                // The first failing step stops the sequence and records its file in
                // errorOnUpdateIn. Files changed by earlier steps stay changed.
                if (!doUpdateMainCf()){ setErrorOnUpdateIn(POSTFIX_MAIN_CF); return false; }
                System.out.println(POSTFIX_MAIN_CF+" updated successfully");
                if (!doUpdateMasterCf()){ setErrorOnUpdateIn(POSTFIX_MASTER_CF); updatelog.closeFile(); updatelog.commit(ci); return false; }
                System.out.println(POSTFIX_MASTER_CF+" updated successfully");
                if (!doUpdateAliases()){ setErrorOnUpdateIn(ALIASES); updatelog.closeFile(); updatelog.commit(ci); return false; }
                System.out.println(ALIASES+" updated successfully");
                // Postfix is restarted only after main.cf, master.cf and aliases all succeeded, so
                // the restart picks up all three. Squid is restarted only after squid.conf.
                Services.restartService("postfix",ci, false);
                if (!doUpdateSquidConf()){ setErrorOnUpdateIn(SQUID_CONF); updatelog.closeFile(); updatelog.commit(ci); return false; }
                System.out.println(SQUID_CONF+" updated successfully");
                Services.restartService("squid",ci, false);
                // The update methods replace the "Not updating" lines in updatelog. Closing and
                // committing writes those replacements, so alreadyUpdated finds nothing left on
                // the next start.
                updatelog.closeFile();
                updatelog.commit(ci);
                return true;
            }
            else if (oldVersion.equals("2.1") && newVersion.equals("2.2")){
                // Neither step of this pair restarts a service.
                if (!doUpdateGibraltarConfig("2.2")){ setErrorOnUpdateIn(GIB_CONF); return false; }
                if (!doUpdateRunlevelConf("2.2")){ setErrorOnUpdateIn(RUNLEVEL_CONF); return false; }
                updatelog.closeFile();
                updatelog.commit(ci);
                return true;
            }
            else {
                return false;
            }
            
        }

        /** This method updates the postfix configuration
         * file (main.cf)
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateMainCf(){
            // Each doUpdate method follows one rule. With no update log it returns false. If the
            // log lacks the line, e.g. "Not updating changed file ./postfix/main.cf, please update
            // manually", it returns true with nothing to do. Otherwise it edits the file, and any
            // exception gives false.
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MAIN_CF+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{
                        // replaceOldFile has to run first, because updatePostfixMainCf reads the
                        // old values from main.cf.replaced.
                        replaceOldFile(configDir,POSTFIX_MAIN_CF,ci);
                        updatePostfixMainCf();
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{
                    return true;
                }
            }else{
                return false;
            }

        }
        

        /** This method updates the postfix configuration
         * file (master.cf)
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateMasterCf(){
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MASTER_CF+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{                        
                        // replaceOldFile has to run first, because updatePostfixMasterCf reads
                        // master.cf.replaced to decide whether virus checks were active.
                        replaceOldFile(configDir,POSTFIX_MASTER_CF,ci);
                        updatePostfixMasterCf();
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{
                    return true;
                }
            }else{
                return false;
            }

        }
        
        /** This method updates the aliases configuration
         * file.
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateAliases(){
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+ALIASES+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{
                        // aliases is not replaced; the existing file is edited in place.
                        updateAliases();
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{
                    return true;
                }
            }else{                
                return false;
            }
            
        }
        
        /** This method updates the squid configuration
         * file
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateSquidConf(){
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+SQUID_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{
                        // squid.conf is not replaced; the existing file is edited in place.
                        updateSquidConf();
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{
                    return true;
                }
            }else{                
                return false;
            }
            
        }
        
        /** This method updates the Gibraltar Config
         * file
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateGibraltarConfig(String version){
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+GIB_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{
                        updateGibraltarConfig(version);
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{                    
                    return true;
                }
            }else{                
                return false;
            }
            
        }
        
        /** This method updates the Runlevel Configuration
         * file
         * @return true, if the update succeeded and false if not.
         */
        private final boolean doUpdateRunlevelConf(String version){
            if (existsUpdateLog()){
                if (existsLineInUpdateLog(UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+RUNLEVEL_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)){
                    try{
                        updateRunlevelConf(version);
                        return true;
                    }catch (Exception e){
                        return false;
                    }
                }else{
                    return true;
                }
            }else{                
                return false;
            }
            
        }
        
        /** This method is the implementation of the ifExistsUpdateLog query.
         * 
         * @return returns true if the update log exists or false.
         */
        private final boolean existsUpdateLog(){
            File f = new File(updateLogFile);
            return f.exists();
        }
        
        /** This method is the implementation of the existsLineInUpdateLog query.
         * 
         * @param line the line to search in the updatelog
         * @return true, if the given line exists in the updatelogfile, false if not.
         */
        private final boolean existsLineInUpdateLog(String line){
            //look if the log exists
            if (existsUpdateLog()){
                try{
                    // The log is read through its own adapter, separate from the updatelog field.
                    ConfigAdapter tmpUpdateLog = new ConfigAdapter(updateLogFile);
                    if (tmpUpdateLog.getPos(line)>0){
                        return true;
                    }            
                }catch (Exception e){
                }
            }
            return false;
        }
        
        /** This method moves the old file away (suffix ".replaced") and puts the
         * file shipped with the new version in its place.
         * 
         * @param dir the directory of the file
         * @param file the name of the file relative to the directory
         * @param ci the control information for executing commands
         */
        private final void replaceOldFile(String dir, String file, ControlInfo ci) throws ConfigFileException, ForbiddenCommandException,ExitCodeException, IOException{
            File f = new File(dir+file);                
            // On Windows, or when the file does not exist, nothing is moved and no exception is
            // raised.
            if (!OperatingSystemInfo.isOSWindows() && f.exists()){
                // The old file must be moved away before the shipped copy takes its path. Example:
                // postfix/main.cf becomes postfix/main.cf.replaced, then postfix/main.cf-2.1
                // becomes postfix/main.cf. Both commands pass readCommand true, so in readOnly
                // mode neither runs.
                Command.executeCommand("mv "+dir+file+" "+dir+file+".replaced",true,ci,null);
                Command.executeCommand("mv "+dir+file+ "-" + newVersion+" "+dir+file,true,ci,null);
            }
        }
        
        /** This method is the implementation of the updateMainCf command.
         * 
         * @throws ElementNotFoundException if it canno't find the given element
         * @throws ForbiddenCommandException 
         * @throws ExitCodeException 
         * @throws ConfigFileException 
         * @throws IOException 
         * @throws MultiplicityException 
         * @throws LanguageElemNotFoundException 
         * @throws JDOMException 
         */
        private final void updatePostfixMainCf() throws ElementNotFoundException, ForbiddenCommandException, ExitCodeException, ConfigFileException, IOException, MultiplicityException, LanguageElemNotFoundException, JDOMException{            
            // Values are read from the pre-update file, using "=" as separator and "#" for
            // comments, and carried into the new main.cf.
            CommonConfigHandler mainCfHandler = new CommonConfigHandler(ConfigFile.getConfigDir()+POSTFIX_MAIN_CF+".replaced","=","#","\n",false,null);
            AmavisConfigHandler amavisHandler = new AmavisConfigHandler(ci);
            amavisHandler.setValue("myhostname",mainCfHandler.getValue("myhostname"),ci);
            amavisHandler.setValue("mynetworks",mainCfHandler.getValue("mynetworks"),ci);
            amavisHandler.setValue("myinternaldomains",mainCfHandler.getValue("myinternaldomains"),ci);
            amavisHandler.setValue("message_size_limit", mainCfHandler.getValue("message_size_limit"),ci);
            // maps_rbl_domains holds one domain per line, and each domain becomes its own
            // reject_rbl_client line.
            String maps_rbl_domains = mainCfHandler.getValue("maps_rbl_domains");
            int pos = -1;
            // This removes every existing reject_rbl_client line. pos is left at the position of
            // the last one removed, and the new lines go there in order. If there was none, pos
            // stays -1.
            while(amavisHandler.getPosInMainCf("reject_rbl_client")>0){
                pos = amavisHandler.getPosInMainCf("reject_rbl_client");
                amavisHandler.removeLineInMainCf(pos);
            }
            // Example: "x\ny" gives "\t\treject_rbl_client x" at pos and "\t\treject_rbl_client y"
            // at pos+1.
            StringTokenizer st = new StringTokenizer(maps_rbl_domains,"\n");
            while(st.hasMoreTokens()){
                amavisHandler.addLineInMainCf(new StringBuffer("\t\treject_rbl_client ").append(st.nextToken()).toString(),pos);
                pos++;
            }
            amavisHandler.commitHandler(ci);

            // This marks main.cf as done by turning its "Not updating" line into "\tUpdating file
            // ./postfix/main.cf". The change is written only when doUpdate closes and commits
            // updatelog.
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MAIN_CF+UPDATELOG_NOT_UPDATING_STRING_PART2),
                            "\t"+
                            UPDATELOG_UPDATING_STRING+CURRENT_DIR+POSTFIX_MAIN_CF);

        }
        
        /** This method is the implementation of the updateMasterCf command.
         * 
         * @throws ElementNotFoundException if it canno't find the given element
         * @throws IOException if there is any kind of Input/Output error, that occurs while
         * while executing this method.
         * @throws ForbiddenCommandException 
         * @throws ExitCodeException 
         * @throws ConfigFileException 
         * @throws MultiplicityException 
         * @throws LanguageElemNotFoundException 
         * @throws JDOMException 
         */
        private final void updatePostfixMasterCf() throws ElementNotFoundException, ForbiddenCommandException, ExitCodeException, ConfigFileException, IOException, MultiplicityException, LanguageElemNotFoundException, JDOMException{            
            // The replaced file is only read. The new master.cf gets the SPF service appended, and
            // trace and verify inserted right after the lmtp line.
            BasicConfigHandler replacedMasterCf = new ConfigAdapter(ConfigFile.getConfigDir()+POSTFIX_MASTER_CF+".replaced");
            BasicConfigHandler masterCf = new ConfigAdapter(ConfigFile.getConfigDir()+POSTFIX_MASTER_CF);
            masterCf.addLine("# for SPF policy daemon");
            masterCf.addLine("spf     unix    -       n       n       -       -       spawn user=nobody argv=/usr/bin/perl /etc/postfix/spf-policyd.pl");
            int pos = masterCf.getPos("lmtp      unix  -       -       n       -       -       lmtp");
            // Inserting at pos+1 and then pos+2 keeps trace before verify.
            masterCf.addLine(pos+1,"trace     unix  -       -       -       -       0       bounce");
            masterCf.addLine(pos+2,"verify    unix  -       -       -       -       1       verify");
            masterCf.closeFile();
            masterCf.commit(ci);
            PostfixConfigHandler configHandler = new PostfixConfigHandler(ci);
            // The tab-separated pattern must match the old smtp line exactly. When it matches, the
            // old setup routed mail through amavis, and virus checks are switched on in the new
            // config.
            if (replacedMasterCf.getPos("smtp\t  inet\tn\t-\tn\t-\t-\tsmtpd -o content_filter=amavis:[127.0.0.1]:10024","#")>0){
                configHandler.setValue("actVirusChecks", "1",ci);
            }
            configHandler.commitHandler(ci);
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MASTER_CF+UPDATELOG_NOT_UPDATING_STRING_PART2),
                            "\t"+
                            UPDATELOG_UPDATING_STRING+CURRENT_DIR+POSTFIX_MASTER_CF);
        }
        
        /** This method updates / reparses the aliases file.
         * 
         */
        private final void updateAliases() throws ExitCodeException, ForbiddenCommandException, IOException, ConfigFileException{
            BasicConfigHandler aliasesHandler = new ConfigAdapter(ConfigFile.getConfigDir()+ALIASES);
            // Each alias is added only when that exact line is missing, so running this again adds
            // no duplicates. These lines have a blank before the closing quote.
            if (aliasesHandler.getPos(SPAM_USER_ACCOUNT) == -1){ 
                aliasesHandler.addLine(SPAM_USER_ACCOUNT);
            }
            if (aliasesHandler.getPos(NOSPAM_USER_ACCOUNT) == -1){ 
                aliasesHandler.addLine(NOSPAM_USER_ACCOUNT);
            }
            if (aliasesHandler.getPos(CLAMAV_USER_ACCOUNT) == -1){ 
                aliasesHandler.addLine(CLAMAV_USER_ACCOUNT);
            }
            aliasesHandler.closeFile();
            aliasesHandler.commit(ci);
            // postalias rebuilds the alias database from the edited text file and runs with
            // readCommand true.
            Command.executeCommand("postalias /etc/aliases",true,ci,null);  
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+ALIASES+UPDATELOG_NOT_UPDATING_STRING_PART2),
                            "\t"+
                            UPDATELOG_UPDATING_STRING+CURRENT_DIR+ALIASES);
        }
        
        /** This method updates the squid.conf file.
         * 
         */
        private final void updateSquidConf() throws FileNotFoundException,IOException, ConfigFileException{
            BasicConfigHandler squidConf = new ConfigAdapter(ConfigFile.getConfigDir()+SQUID_CONF);
            // Only a non-comment old load_module line is swapped for the new one. A commented-out
            // line is left as it is.
            int position = squidConf.getPos(SQUID_CONF_OLD_KAV_LINE);
            if (position >= 0){    	
                if (!squidConf.isComment(squidConf.readLine(position),"#")){
                    squidConf.replaceLine(position,SQUID_CONF_KAV_LINE);
                }
            }
            squidConf.closeFile();
            squidConf.commit(ci);
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+SQUID_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2),"\t"+UPDATELOG_UPDATING_STRING+CURRENT_DIR+SQUID_CONF);
        }
        
        /** This method updates the gibraltar config file.
         * 
         */
        private final void updateGibraltarConfig(String version) throws ConfigFileException,ElementNotFoundException, ForbiddenCommandException, MultiplicityException, IOException, JDOMException, LanguageElemNotFoundException{            
            CommonConfigHandler gibConf = new CommonConfigHandler(ConfigFile.getConfigDir()+GIB_CONF,"=","#","\n",false,null);
        	// Only a value of exactly "8m" is raised to "32m", and the file is written only then.
        	// The log line is replaced in every case.
        	if (gibConf.getValue("TMPDISK_SIZE").equals("8m")){
        		gibConf.setValue("TMPDISK_SIZE", "32m", ci);
        		gibConf.closeFile();
        		gibConf.commit(ci);
        	}
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+GIB_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2),"\t"+UPDATELOG_UPDATING_STRING+CURRENT_DIR+GIB_CONF);
        }
        
        /** This method updates the runlevel config file.
         * 
         */
        private final void updateRunlevelConf(String version) throws FileNotFoundException, IOException, ConfigFileException{
            BasicConfigHandler runlevel = new ConfigAdapter(ConfigFile.getConfigDir()+RUNLEVEL_CONF);            
            if (version.equals("2.2")){
            	if (runlevel.getPos("#10     -       2,3,4,5         /etc/init.d/watchdog")>0){
            		runlevel.addLine(runlevel.getPos("#10     -       2,3,4,5         /etc/init.d/watchdog")+1,"#8      0,1,6   -               /etc/init.d/drbd");
            	} else {
            		runlevel.addLine(17,"#8      0,1,6   -               /etc/init.d/drbd");
            	}
            	// The check is repeated, so at most two discover lines are removed before the
            	// commented one is added.
            	if (runlevel.getPos("/etc/init.d/discover") > 0){
            		runlevel.removeLine(runlevel.getPos("/etc/init.d/discover"));
            	}
            	if (runlevel.getPos("/etc/init.d/discover") > 0){
            		runlevel.removeLine(runlevel.getPos("/etc/init.d/discover"));
            	}
            	// The fixed positions assume the shipped layout. Each insert shifts the lines
            	// after it, so 123 and 147 are counted after the earlier inserts, and the order of
            	// these inserts matters.
            	runlevel.addLine(119, "#36     -       S               /etc/init.d/discover");
            	runlevel.addLine(123, "39      -       S               /etc/init.d/check-network-interfaces");
            	runlevel.addLine(147, "#70     -       2,3,4,5         /etc/init.d/drbd");
            	
            }
            runlevel.closeFile();
            runlevel.commit(ci);
            updatelog.replaceLine(
                    updatelog.getPos(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+RUNLEVEL_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2),"\t"+UPDATELOG_UPDATING_STRING+CURRENT_DIR+RUNLEVEL_CONF);
        }
        
        
        public String getNewVersion() {
            return newVersion;
        }
        
        public String getOldVersion(){
            return oldVersion;
        }
        
        public void setNewVersion(String newVersion){
            this.newVersion = newVersion;            
        }
        
        public void setOldVersion(String oldVersion){
            this.oldVersion = oldVersion;            
        }
        
        public String getErrorOnUpdateIn(){
            return errorOnUpdateIn;
        }
        
        public void setErrorOnUpdateIn(String errorOnUpdateIn){
            this.errorOnUpdateIn = errorOnUpdateIn;            
        }
        /**
         * Checks whether the update log still lists files to update.
         * @return true, if there is nothing left to update.
         */
        private final boolean alreadyUpdated(){
            // The alias cleanup runs on every check, as well as in the constructor.
            checkAliases();
            // A missing log means nothing to update. The four files of the 2.0 to 2.1 update and
            // the gibraltar/config and runlevel.conf lines of the 2.1 to 2.2 update are checked.
            if (existsUpdateLog()){
                if (!existsLineInUpdateLog(
                        UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+ALIASES+UPDATELOG_NOT_UPDATING_STRING_PART2) 
                    && !existsLineInUpdateLog(
                            UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MAIN_CF+UPDATELOG_NOT_UPDATING_STRING_PART2)
                    && !existsLineInUpdateLog(
                                UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+POSTFIX_MASTER_CF+UPDATELOG_NOT_UPDATING_STRING_PART2)
                    && !existsLineInUpdateLog(
                                    UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+SQUID_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)
                    && !existsLineInUpdateLog(
                                    UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+GIB_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)
                    && !existsLineInUpdateLog(
                                    UPDATELOG_NOT_UPDATING_STRING_PART1+CURRENT_DIR+RUNLEVEL_CONF+UPDATELOG_NOT_UPDATING_STRING_PART2)
                                    ){
                    return true;
                }else{
                    return false;
                }
            }else{
                return true;
            }
        }
        
        /** Removes the sa-learn alias lines without the trailing blank and reparses the aliases file. */
        private final void checkAliases(){
            try{
                BasicConfigHandler aliasesHandler = new ConfigAdapter(ConfigFile.getConfigDir()+ALIASES);
                // These are the variants without the blank before the closing quote. updateAliases
                // adds the variants with it. Any error in this cleanup is ignored.
                if (aliasesHandler.getPos("spam_submission:        |\"/usr/bin/sa-learn --spam --no-rebuild\"")!=-1){ 
                    aliasesHandler.removeLine(aliasesHandler.getPos("spam_submission:        |\"/usr/bin/sa-learn --spam --no-rebuild\""));
                }
                if (aliasesHandler.getPos("nospam_submission:      |\"/usr/bin/sa-learn --ham --no-rebuild\"")!=-1){ 
                    aliasesHandler.removeLine(aliasesHandler.getPos("nospam_submission:      |\"/usr/bin/sa-learn --ham --no-rebuild\""));
                }   
                aliasesHandler.closeFile();
                aliasesHandler.commit(ci);
                Command.executeCommand("postalias /etc/aliases",true,ci,null);
            }catch (Exception e){   
            }
        }
        
        /**
         * @param oldVersion
         *            The old Version from which we should upgrade.
         * @param newVersion
         *            The new Version to which we should upgrade.
         */
        public AutoUpdater(String oldVersion, String newVersion, ControlInfo ci) throws ExitCodeException, ForbiddenCommandException, ElementNotFoundException, SyntaxException, SemanticException, LanguageElemNotFoundException, JDOMException, IOException, ConfigFileException, MultiplicityException {
            this.oldVersion = oldVersion;
            this.newVersion = newVersion;
            this.ci = ci;
            this.configDir = ConfigFile.getConfigDir();            
            // Example: with configDir "/c/", old "2.0" and new "2.1", this gives
            // "/c/gibraltar/update-2.0_to_2.1.log".
            this.updateLogFile = configDir + GIBRALTAR_FOLDER + "update-"+getOldVersion()+"_to_"+getNewVersion()+".log";
            // The aliases are cleaned up as soon as the object is built, before doUpdate runs.
            checkAliases();
        }
        
    }
