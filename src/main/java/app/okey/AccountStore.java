/*
 * Keeps account entries in the record store named "cuentas". Each entry is its two strings wrapped
 * in <c> and <p> markup, encoded with the platform default charset. Every method opens the store,
 * does one operation on the inherited store field and closes it again on each return path.
 * Failures come back as false, null or 0 rather than as exceptions.
 */
package app.okey;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;

public final class AccountStore extends StorageManager
{
  public AccountStore() throws RecordStoreException, IOException
  {
  }

  /**
   * Returns false for a null argument or a record store error; a new record's id is not returned.
   */
  protected final boolean addAccount(String s, String s1)
  {
    if(s != null && s1 != null)
    {
        String s2 = (new StringBuffer()).append("<c>").append(s).append("</c><p>").append(s1).append("</p>").toString();
        openStore("cuentas");
        try
        {
                store.addRecord(s2.getBytes(), 0, s2.getBytes().length);
        }
        catch(RecordStoreException e)
        {
                closeStore();
                return false;
        }
        closeStore();
        return true;
    } else
    {
        return false;
    }
  }
  
  /**
   * Decodes the record with the default charset; an unknown id or any other store error yields
   * null.
   */
  protected final String getRecord(int id)
  {
    openStore("cuentas");
    String s;
    try
    {
      s = new String(store.getRecord(id));
    }
    catch(InvalidRecordIDException e)
    {
      closeStore();
      return null;
    }
    catch(RecordStoreException e)
    {
      closeStore();
      return null;
    }
    closeStore();
    return s;
  }
  
  /**
   * Rejects empty strings but calls equals on both arguments, so they must be non-null. Overwrites
   * record i in place with the same markup that addAccount builds.
   */
  protected final boolean updateAccount(int i, String s, String s1)
  {
    if(!s.equals("") && !s1.equals(""))
    {
      String s2 = (new StringBuffer()).append("<c>").append(s).append("</c><p>").append(s1).append("</p>").toString();
      openStore("cuentas");
      try
      {
        store.setRecord(i, s2.getBytes(), 0, s2.getBytes().length);
      }
      catch(RecordStoreException e)
      {
        closeStore();
        return false;
      }
      closeStore();
      return true;
    }
    return false;
  }
  
  /**
   * Any store error leaves the result at 0.
   */
  protected final int countRecords()
  {
    openStore("cuentas");
    int i = 0;
    try
    {
      i = store.getNumRecords();
    }
    catch(RecordStoreException e) { }
    closeStore();
    return i;
  }
}
