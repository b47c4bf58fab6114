package app.console;

/**
 * Registration state of the agent with the management console.
 */
public enum RegistrationStatus
{

   /**
    * We do not know yet
    */
   UNKNOWN,
   /**
    * This has not been registered
    */
   NOT_REGISTERED,
   /** Registration was performed */
   REGISTERED,
   /**
    * The agent has previously been registered
    */
   ALREADY_REGISTERED;
}
