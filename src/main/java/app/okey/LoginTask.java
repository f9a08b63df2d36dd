/*
 * Completes a login. sendCredentials saves or deletes the stored credentials according to the
 * MIDlet's choice group. applyCredentials then publishes the user and password field values
 * through Okeyko's static setters and opens the screen picked by nextAction, which must be set
 * before sendCredentials runs.
 */
package app.okey;

import javax.microedition.midlet.MIDlet;

public final class LoginTask
{
  private MIDlet midlet;
  /**
   * -3 and -2 clear the fields and show the info alert, 0 opens the session menu at item 0, 1
   * reloads the mail list; any other value only sets the credentials.
   */
  protected int nextAction = 0;
  
  public LoginTask(MIDlet midlet)
  {
    this.midlet = midlet;
  }
  
  public final void sendCredentials()
  {
    switch(((Okeyko)midlet).getChoiceGroup().isSelected(0) ? 1 : 2)
    {
      // Choice 0 unchecked deletes the stored credentials, but the typed values still apply for
      // this session.
      case 2:
      ((Okeyko)midlet).getSettingsStore();
      StorageManager.deleteCredentials();
      applyCredentials();
      return;

      default:
		// The flag byte is 1 when choice 1 is also checked, otherwise 0.
		if(((Okeyko)midlet).getChoiceGroup().isSelected(1))
		{
			((Okeyko)midlet).getSettingsStore().saveCredentials(((Okeyko)midlet).getUSER().getString(), ((Okeyko)midlet).getPASS().getString(), (byte) 1);
		}
		else
		{
			((Okeyko)midlet).getSettingsStore().saveCredentials(((Okeyko)midlet).getUSER().getString(), ((Okeyko)midlet).getPASS().getString(), (byte) 0);
		}
		applyCredentials();
		return;
    }
  }
  
  private void applyCredentials()
  {
    Okeyko.setUserId(((Okeyko)midlet).getUSER().getString());
    Okeyko.setUserToken(((Okeyko)midlet).getPASS().getString());
    switch(nextAction)
    {
      case -3:
		((Okeyko)midlet).clearLoginFields();
		((Okeyko)midlet).getLoginHandlerMethod().showInfoAlert();
		break;

      case -2:
		((Okeyko)midlet).clearLoginFields();
		((Okeyko)midlet).getLoginHandlerMethod().showInfoAlert();
		return;
      case 0:
		((Okeyko)midlet).getSessionHandler().getMenuList().setSelectedIndex(0, true);
		((Okeyko)midlet).getSessionHandler().showMenu();
		((Okeyko)midlet).clearLoginFields();
		return;
      case 1:
		((Okeyko)midlet).getMailScreen().reloadMainList();
		((Okeyko)midlet).clearLoginFields();
		return;

	  default:
    }
  }
}
