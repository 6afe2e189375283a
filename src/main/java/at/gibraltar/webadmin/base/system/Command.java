package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.base.modules.ConfigFile;
import at.gibraltar.webadmin.base.modules.ConfigFileException;
import at.gibraltar.webadmin.base.modules.exceptionModule.ErrorLog;
import at.gibraltar.webadmin.base.navi.ControlInfo;
import at.gibraltar.webadmin.base.navi.ForbiddenCommandException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

    /**
     * Implements the executeCommand() method.
     */
    public class Command {
        /** Constant for allowing system Commands */
        private static final String ALLOW_SYSTEM_COMMANDS = "allowSystemCommands";
        /** Constant for read / write rights */
        private static final String READ_WRITE = "readWrite";
        /** Constant for read only rights */
        private static final String READ_ONLY = "readOnly";
        /** Constant for no rights */
        private static final String NONE = "none";

        /** Reads and discards the standard error stream of the process in the background */
        private static void drainErrorStream(final Process process) {
            Thread drainer = new Thread() {
                public void run() {
                    try {
                        InputStream err = process.getErrorStream();
                        byte[] buf = new byte[1024];
                        while (err.read(buf) != -1) {
                            // discard
                        }
                        err.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            };
            drainer.setDaemon(true);
            drainer.start();
        }
        
        /**
         * Executes the command given as parameter and throws an exception if the
         * return code is != 0
         * 
         * @param command
         *            The command to execute
         * @param readCommand
         *            If true and safeMode is set to readOnly the command is
         *            not executed, if false and safeMode is set to readOnly it is
         *            executed. It has no impact if safeMode is readWrite (always
         *            executed) or none (never executed).
         * @param parameter
         *            the control information. This information is a handle to a
         *            bundle and the language settings. Those variables are used
         *            to send back the user errors.
         * @param stdin
         *            the text, that should be sent to the standard input
         *            stream, null for not using the standard input stream
         * @return The text sent to the standard output stream
         * @throws ExitCodeException
         *             if the command fails, the standard output Stream is sent
         *             back
         * @throws IOException
         *             if a problem occurs while executing the command
         * @throws ForbiddenCommandException 
         * @throws ConfigFileException 
         */
         public static String executeCommand(
                String command, boolean readCommand, ControlInfo parameter, String stdin)
                throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
            // allowSystemCommands decides what runs. "readWrite" runs every command, and
            // "readOnly" runs only when readCommand is false. Any other value, "none" included,
            // runs nothing and returns null.
            String safeMode = ConfigFile.getValue(ALLOW_SYSTEM_COMMANDS);
            boolean commandExecuted = false;
            if (safeMode.equals(READ_WRITE))
                commandExecuted = true;
            if (safeMode.equals(READ_ONLY) && !readCommand)
                commandExecuted = true;
            if (commandExecuted) {
                // exec(String) splits the command on whitespace and starts no shell. Quotes are
                // not honoured, so a path containing a blank is split into separate arguments.
                Process process = Runtime.getRuntime().exec(command);
                drainErrorStream(process);
                String temp = "";
                // write step 1
                if (stdin != null) {
                    BufferedWriter stdinstream = new BufferedWriter(
                            new OutputStreamWriter(process.getOutputStream()));
                    stdinstream.write(stdin);
                    stdinstream.close();
                }
                // read step 2
                BufferedReader stdoutstream = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                temp = stdoutstream.readLine();
                String result = "";
                while (temp != null) {
                    // Every line gets "\n" appended: output "a" returns "a\n", and no output
                    // returns "".
                    result += temp + "\n";
                    temp = stdoutstream.readLine();
                }
                stdoutstream.close();
                int ret_val = 0;
                try {
                    ret_val = process.waitFor();
                } catch (InterruptedException e) {
                    // An interrupted wait for a /sbin/glc command is not an error, and the exit
                    // code stays 0.
                    if (command.indexOf("/sbin/glc") < 0){
                        throw new ExitCodeException(Helper.convertToHTML(e
                                .getMessage(), parameter));
                    }
                }
                // For any command containing "glc" after its first character, the exit status is
                // ignored.
                if (command.indexOf("glc")  > 0){
                    ret_val = 0;
                }
                // The exception carries the collected standard output, converted to HTML.
                if (ret_val != 0) {
                    throw new ExitCodeException(Helper.convertToHTML(result,parameter));
                }
                return result;
            } else {
                ErrorLog.log("Did net execute the command " + command);
                // Callers that ignore the result cannot tell a skipped command from one with no
                // output.
                return null;
            }
        }
         
       public static String executeCommand(
                   String commandArray[], boolean readCommand, ControlInfo parameter, String stdin)
                   throws ExitCodeException, IOException, ConfigFileException, ForbiddenCommandException {
               // Same safe-mode rules as the String variant, but each array element is passed as
               // one argument, so blanks inside an element are kept. There is no glc exception in
               // this variant.
               String safeMode = ConfigFile.getValue(ALLOW_SYSTEM_COMMANDS);
               boolean commandExecuted = false;                   
               if (safeMode.equals(READ_WRITE))
                 commandExecuted = true;
               if (safeMode.equals(READ_ONLY) && !readCommand)
                 commandExecuted = true;
               if (commandExecuted) { 
                   Process process = Runtime.getRuntime().exec(commandArray);
                   drainErrorStream(process);
                   String temp = "";
                   // write step 1
                   if (stdin != null) {
                       BufferedWriter stdinstream = new BufferedWriter(
                               new OutputStreamWriter(process.getOutputStream()));
                       stdinstream.write(stdin);
                       stdinstream.close();
                   }
                   // read step 2
 
                   BufferedReader stdoutstream = new BufferedReader(
                           new InputStreamReader(process.getInputStream()));
                   temp = stdoutstream.readLine();
                   String result = "";
                   while (temp != null) {
                       result += temp + "\n";
                       temp = stdoutstream.readLine();
                   }
                   stdoutstream.close();
                   int ret_val = 0;
                   try {
                       ret_val = process.waitFor();
                   } catch (InterruptedException e) {
                       throw new ExitCodeException(Helper.convertToHTML(e.getMessage(),
                           parameter));
                   }
                   int i =0;
                   for (i=0; i<commandArray.length;i++);
                       
                       
                   if (ret_val != 0) {
                           throw new ExitCodeException(Helper.convertToHTML(result,
                                   parameter));
                   }
                   return result; 
               } else {
                   ErrorLog.log("Did net execute the command " + commandArray);
                   return null;
               }
           }
    }
