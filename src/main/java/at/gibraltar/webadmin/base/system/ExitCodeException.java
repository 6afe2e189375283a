package at.gibraltar.webadmin.base.system;

import at.gibraltar.webadmin.base.modules.exceptionModule.GibraltarBaseException;

/**
 * This exception is thrown if a called commands returns exit code != 0.
 */

public class ExitCodeException extends GibraltarBaseException {
        
        /**
         * Creates a new ExitCodeException
        */
        public ExitCodeException() {
                super();
        }

        /**
         * Creates a ExitCodeException with a detailMessage
         * @param detailMessage description of the error
         */
        public ExitCodeException(String detailMessage) {
                // Command.executeCommand throws this with the command's standard output, or the
                // interrupt message, converted to HTML as the detail message.
                super(detailMessage);
        }

        /**
         * Creates a ExitCodeException with a detailMessage and a technicalMessage
         * @param detailMessage description of the error
         * @param technicalMessage description of the error
         */
        public ExitCodeException(String detailMessage,String technicalMessage) {
                super(detailMessage,technicalMessage);
        }
}
