/*
 * Wraps a billing response code with a readable message, and code 0 alone counts as success.
 */
package melvilor.relaxandsleep.whitenoise.iap.purchase;

public class IabResult {
   int response;
   String message;

   public IabResult(int response, String message) {
      this.response = response;
      // A null or blank message becomes the code's description alone; otherwise the description is
      // appended, e.g. "Timeout" becomes "Timeout (response: " + description + ")".
      if (message != null && message.trim().length() != 0) {
         this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
      } else {
         this.message = IabHelper.getResponseDesc(response);
      }

   }

   public String getMessage() {
      return this.message;
   }

   public int getResponse() {
      return this.response;
   }

   public boolean isFailure() {
      return !isSuccess();
   }

   public boolean isSuccess() {
      return this.response == 0;
   }

   @Override
   public String toString() {
      return "IabResult: " + this.getMessage();
   }
}
