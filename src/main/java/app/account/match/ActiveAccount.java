package app.account.match;

import account.store.Account2;

/**
 * Process-wide holder; callers lock the instance while reading or writing activeAccount.
 */
public class ActiveAccount {
   public static ActiveAccount instance;

   /**
    * Synchronized so concurrent first calls create only one instance.
    */
   public static synchronized ActiveAccount getInstance() {
      if (instance == null) {
         instance = new ActiveAccount();
      }
      return instance;
   }

   /** Account last set as active by an account lookup. */
   public Account2 activeAccount = null;
}
