/*
 * Persists a messaging app's data in MIDP record stores: messages in three stores for received,
 * sent and draft, plus contacts, one credentials record and one configuration record. Most
 * operations open the named store into the shared store field, do their reads or writes, and close
 * it again before returning, so each call stands alone. Records are short tag-delimited strings
 * built with StringBuffer and read back through TextUtil.extractTagValue. Record IDs handed out by
 * the store are written into the record itself and used as message and contact identifiers.
 * Checked record store exceptions never leave these methods; they become return values such as
 * false, -1 or null, or are printed.
 */
package app.okey;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class StorageManager {

    /**
     * Handle reassigned by every openStore call; two operations running at once on one instance
     * would overwrite each other's handle.
     */
    protected RecordStore store;  

    /**
     * Construction opens nothing; each operation opens and closes the stores it needs.
     */
    public StorageManager() throws RecordStoreException, IOException {
    }
	    
    /**
     * Opens the named store, creating it if it does not exist yet, and returns false when the
     * platform refuses; on failure the field keeps its previous value.
     */
    protected final boolean openStore(String strRecordStoreName) {
	
	try {
	    store = RecordStore.openRecordStore(strRecordStoreName, true);
	    return true;
	} catch (RecordStoreException ex) {	    
	    return false;	    
	}	
    } 
    
    /**
     * MIDP counts opens, so each openStore in this class is paired with one closeStore to really
     * release the store; returns false if closing fails.
     */
    protected final boolean closeStore() {
	
	try {
	    store.closeRecordStore();
	    return true;
	} catch (RecordStoreException rse) {
	    return false;	    
	}	
    }
    
    /**
     * Removes the whole store and all its records; MIDP refuses to delete a store that is still
     * open, which yields false here.
     */
    private static boolean deleteStore(String recordStoreName) {
	
	    try {
		// Delete recordstore with given name
		
		RecordStore.deleteRecordStore(recordStoreName);
		return true;
	    } 
	    catch (RecordStoreException recordstoreexception) {		
		return false;
	    }	
    }
    
    
    /**
     * Returns true only if deleteRecord did not throw, so an ID that was already deleted gives
     * false.
     */
    private boolean deleteRecord(int recordNum,String storeName) {
	
	boolean deleted = false;
	
	openStore(storeName);
	try {
	    store.deleteRecord(recordNum);
	    deleted = true;
	    
	} catch (RecordStoreException ex) {
	    
	}
	
	closeStore();
	return deleted;
    }
    
    /**
     * Writes in two passes because the record ID is known only after addRecord: first with ID -1,
     * then rewritten with the real ID in <i>. The timestamp argument lands in the sequence slot
     * <w> while <t> gets -1, which buildMessageXml replaces with the current time whenever that
     * sequence is not -1. Returns the new ID, or -1 if the add itself failed.
     */
    private int saveMessage(String subject, String body, String categoria, 
	    boolean messageRead, long timestamp){
	    
	openStore(categoria);	
	String record = buildMessageXml(subject, body, -1, messageRead, timestamp, -1);	
	int recMid = -1;
	
	try {
	    // getBytes uses the platform default encoding, and the loaders decode with new String
	    // under the same default.
	    recMid = store.addRecord(record.getBytes(), 0, record.getBytes().length);	    	    
		record = buildMessageXml(subject, body, -1, messageRead, timestamp, recMid);
	    store.setRecord(recMid, record.getBytes(), 0, record.getBytes().length);
	} catch (Exception ex) {	    
	}
	
	closeStore();
	return recMid;
    }

    /**
     * Maps <u> to body, <m> to subject, the record ID to state and <w> to the message timestamp;
     * the Message is created only after getRecord succeeds, so an unreadable ID returns null.
     */
    private Message loadMessage( String category, int recordId) {
	
	openStore(category);	
	Message msg = null;
	String xmlRecord;
	
	if (category.equals("mensajes-contactos-E")){
	}else if (category.equals("mensajes-contactos-R")){
	}
	
	try {
	    xmlRecord = new String(store.getRecord(recordId));
	    
	    msg = new Message();
	    msg.setBody(TextUtil.extractTagValue(xmlRecord, "u"));
	    msg.setSubject(TextUtil.extractTagValue(xmlRecord, "m"));	    
	    msg.setState(recordId);	    	  
	    // Long.parseLong runs here, so a <t> text that is not a valid long throws
	    // NumberFormatException out of this method.
	    long timeStamp = getTimestamp(xmlRecord);
	    msg.setRead(isMarkedRead(xmlRecord));
	    msg.setTimestamp(getSequence(xmlRecord));

	} catch (InvalidRecordIDException ex) {
	    ex.printStackTrace();
	} catch (RecordStoreException ex) {
	    ex.printStackTrace();
	}
	
	closeStore();
	return msg;
    }
    
    /**
     * Builds one Message per record in an array sized by getNumRecords, following the enumeration
     * order, which MIDP leaves undefined when no comparator is given. A record that cannot be read
     * is skipped without advancing i, leaving a null slot at the end of the array.
     */
    private Message[] loadMessages(String category){
	    
        Message[] messages = null;
		
	openStore(category);  
	RecordEnumeration en = null;	
	String xmlRecord;
	
	try {
	    en = store.enumerateRecords( null, null, false);
	    messages = new Message[store.getNumRecords()];
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}
	
	int i = 0;
	if (category.equals("mensajes-contactos-E")){
	}else if (category.equals("mensajes-contactos-R")){
	}
	
	while (en.hasNextElement()) {
                            
	    try {
		int mId = en.nextRecordId();
		xmlRecord = new String(store.getRecord(mId));

		messages[i] = new Message();
		messages[i].setBody(TextUtil.extractTagValue(xmlRecord, "u"));
		messages[i].setSubject(TextUtil.extractTagValue(xmlRecord,"m"));	    
		messages[i].setState(mId);
		long timeStamp = getTimestamp(xmlRecord);		
		messages[i].setRead(isMarkedRead(xmlRecord));
		messages[i].setTimestamp(getSequence(xmlRecord));		
		i++;
		
	    } catch (RecordStoreException ex) {
		ex.printStackTrace();
	    }
	}
	
	en.destroy();
	closeStore();
	return messages;
    }
    
    
    //messages received
    protected final Message[] loadReceivedMessages( ) {	
	
	return loadMessages( "mensajes-contactos-R"); 	    
    }
    
    //messages sent
    protected final Message[] loadSentMessages() {	
	
	return loadMessages( "mensajes-contactos-E");	    
    }
    
    
    //messages drafted
    protected final Message[] loadDraftMessages() {	
	
	return loadMessages("mensajes-contactos-F"); 	    
    }
 
    
    /**
     * Works only on the received store. Rewrites the record with the read flag set and every other
     * field kept; if the stored <t> is -1 and <w> is not, the current time is put into <t>, e.g.
     * <t>-1</t><w>5000</w> becomes <t>now</t><w>5000</w>.
     */
    protected final void markAsRead(int messageId) {
	
	openStore("mensajes-contactos-R");
	String record = "";	
	try {
	    record= new String(store.getRecord(messageId));
	    
	} catch (Exception ex) {
	    // The early exit still closes the store so its open count drops back.
	    closeStore();
	    return;
	}
	
	String subject = TextUtil.extractTagValue(record,"m");
	String body = TextUtil.extractTagValue(record,"u");
	long timeStamp = getTimestamp(record);
	boolean messageRead = true;
	long seq = getSequence(record);
	record = buildMessageXml(subject, body, timeStamp, messageRead, seq, messageId);
	
	    try {
		store.setRecord(messageId, record.getBytes(), 0, record.getBytes().length);
	    } catch (RecordStoreException ex) {
		    ex.printStackTrace();
	    }
	    
	closeStore();
    }
      
    /**
     * Sent messages are stored as read, with a null or empty body replaced by "-"; since both time
     * and sequence are -1, the record holds <t>-1</t><w>-1</w>.
     */
    protected final int saveSentMessage(String subject, String body, boolean messageRead) {		
	
	    if ((body == null) || (body.equals("")))
	    {
		return  saveMessage(subject,"-", "mensajes-contactos-E", true, -1);
	    }
	    else
	    {
		return  saveMessage(subject,body, "mensajes-contactos-E", true, -1);
	    }
    }
    
    /**
     * Drafts are stored unread, with the same "-" body substitute and -1 for both time and
     * sequence.
     */
    protected final int saveDraftMessage(String subject, String body, boolean messageRead) {
		
	if (body == null || body.equals(""))
	{
	    return saveMessage(subject, "-", "mensajes-contactos-F", false, -1);
	}
	else
	{
	    return saveMessage(subject, body, "mensajes-contactos-F", false, -1);
	}	
	    
    }
    
    /**
     * Returns null if the ID cannot be read from the draft store.
     */
    protected final Message loadDraftMessage(int messageId) {
	    
	return loadMessage("mensajes-contactos-F", messageId);	    
    }

    
    //delete received message
    protected final boolean deleteReceivedMessage(int messageId) {
	return deleteRecord(messageId, "mensajes-contactos-R");
    }
    
    
    //delete sent message
    protected final boolean deleteSentMessage(int messageId) {
        return deleteRecord(messageId, "mensajes-contactos-E");
    }
    
    //delete drafted message
    protected final boolean deleteDraftMessage(int messageId) {
		
	return deleteRecord(messageId, "mensajes-contactos-F");
    }
    
	
    //delete received message list
    protected final void clearReceivedMessages() {
	// Drops every received message at once; a store recreated later hands out record IDs from 1
	// again.
	deleteStore("mensajes-contactos-R");
    }
    
    
    //delete sent message list
    protected final void clearSentMessages() {
        deleteStore("mensajes-contactos-E");
    }
    
    
    //delete drafted message list
    protected final void clearDraftMessages() {
		
	deleteStore("mensajes-contactos-F");   
    }

    /**
     * Long.parseLong throws NumberFormatException when <t> is not a decimal long.
     */
    private static long getTimestamp(String xmlRecord)
    {
	return Long.parseLong(TextUtil.extractTagValue(xmlRecord,"t"));		
    }
    
    /**
     * True only for the exact text "true", which is what StringBuffer.append(boolean) writes for a
     * set flag.
     */
    private static boolean isMarkedRead(String xmlRecord)
    {
	if(TextUtil.extractTagValue(xmlRecord,"e").equals("true"))
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }
    
    /**
     * <w> holds the value passed as timestamp to saveMessage, and the loaders store it back as the
     * message timestamp.
     */
    private static long getSequence(String xmlRecord)
    {
	return Long.parseLong(TextUtil.extractTagValue(xmlRecord,"w"));
    }
	
    /**
     * Lays out <i>ID</i><m>subject</m><u>body</u><t>time</t><e>flag</e><w>seq</w>, passing subject
     * and body through TextUtil.trimTrailingSpaces. A time of -1 is replaced by
     * System.currentTimeMillis only when seq is not -1; otherwise the given time is written
     * unchanged. Example: time -1 with seq 5000 gives <t>now</t><w>5000</w>, while -1 with -1
     * gives <t>-1</t><w>-1</w>.
     */
    private static String buildMessageXml(String subject, String body, 
	    long timeStamp, boolean messageRead, long seq,int messageId)
    {
	String xml;	
	if (timeStamp == -1 && seq != -1){
	    timeStamp = System.currentTimeMillis();	    
	    xml = new StringBuffer()
                .append("<i>")
                .append(messageId)
                .append("</i><m>")
		.append(TextUtil.trimTrailingSpaces(subject))
		.append("</m><u>")
                .append(TextUtil.trimTrailingSpaces(body))
		.append("</u><t>")
                .append(timeStamp)
		.append("</t><e>")
                .append(messageRead)
		.append("</e><w>")
		.append(seq)
                .append("</w>")
		.toString();		
	}else{
	    xml = new StringBuffer()
                .append("<i>")
                .append(messageId)
                .append("</i><m>")
	//removing trailing spaces
                .append(TextUtil.trimTrailingSpaces(subject))
		.append("</m><u>")
                .append(TextUtil.trimTrailingSpaces(body))
		.append("</u><t>")
                .append(timeStamp)
		.append("</t><e>")
                .append(messageRead)
		.append("</e><w>")
                .append(seq)
                .append("</w>")
		.toString();	    
	}
	return xml;
    }

    
    /**
     * Stores each message as a new unread record in the received store and sets its state to the
     * new record ID, or -1 when the add fails. The message timestamp goes into <w>, and <t> gets
     * the current time unless that timestamp is -1. Returns the same array changed in place;
     * neither the array nor its elements may be null.
     */
    protected final Message[] resaveMessages(Message[] messages) {
	    
	Message msg;
	String tempSubject,tempBody;
	long timeStamp;
	    
	int i = 0;
	for (int m = messages.length; i<m; i++)
	{
	    msg = messages[i];
	    tempSubject = msg.getSubject();
	    tempBody = msg.getBody();
	    timeStamp = msg.getTimestamp();	    
	    
	    if ((tempBody == null) || (tempBody.equals("")))
	    {
		messages[i].setState(saveMessage(tempSubject,  "-",
		"mensajes-contactos-R", false , timeStamp));		
	    }
	    else
	    {
		messages[i].setState(saveMessage(tempSubject,  tempBody,
		    "mensajes-contactos-R", false , timeStamp));
	    }
	}	    	    
	return messages;
    }
    
    /**
     * Layout is
     * <i>kind</i><c>name</c><ma>description</ma><tel>url</tel><ali>tag</ali><pic>count</pic>. The
     * first write uses the caller's kind; setKind then stores the new record ID on the contact and
     * the record is rewritten, so <i> and the return value both equal that ID.
     */
    protected final int saveContact(Record contact) {
		
	String s = new StringBuffer()
	    .append("<i>").append(contact.getKind())
	    .append("</i><c>").append(contact.getName())
	    .append("</c><ma>").append(contact.getDescription())
	    .append("</ma><tel>").append(contact.getUrl())
	    .append("</tel><ali>").append(contact.getTag())
	    .append("</ali><pic>").append(contact.getCount())
	    .append("</pic>")
	    .toString();

	openStore( "contactos");
	
	int i = -1;
	    try
	    {
		i = store.addRecord(s.getBytes(), 0, s.getBytes().length);
		contact.setKind(i);
		s = new StringBuffer().append("<i>")
		    .append(contact.getKind())
		    .append("</i><c>")
		    .append(contact.getName())
		    .append("</c><ma>")
		    .append(contact.getDescription())
		    .append("</ma><tel>")
		    .append(contact.getUrl())
		    .append("</tel><ali>")
		    .append(contact.getTag())
		    .append("</ali><pic>")
		    .append(contact.getCount())
		    .append("</pic>")
		    .toString();		    

		store.setRecord(contact.getKind(), s.getBytes(), 0, s.getBytes().length);
	    } 
	    catch(Exception recordstoreexception)
	    {		    
		contact.setKind(-1);
	    }
	
	closeStore();	
		
	// Returns -1 if the add or the rewrite failed.
	return contact.getKind();	
    }
    
    /**
     * Parses each contact back into a Record, reading kind from <i> and count from <pic> with
     * Integer.parseInt, so non-numeric text there throws NumberFormatException; the result is
     * sorted by name.
     */
    protected final Record[] loadContacts( ) {
        
	Record[] contacts = null;	
	openStore("contactos");	
	String s;

	try {
	    contacts = new Record[store.getNumRecords()];
	    } catch (RecordStoreNotOpenException ex) {
	    ex.printStackTrace();
	}
	RecordEnumeration re = null;

	int i = 0;	   
	try {
	    re = store.enumerateRecords( null, null, false);
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}

	while (re.hasNextElement()){
	    try{
	    	int recordId = re.nextRecordId();	    
		s = new String(store.getRecord(recordId));
		contacts[i] = new Record();
		contacts[i].setName(TextUtil.extractTagValue(s, "c"));
		contacts[i].setDescription(TextUtil.extractTagValue(s, "ma"));
		contacts[i].setTag(TextUtil.extractTagValue(s, "ali"));
		contacts[i].setUrl(TextUtil.extractTagValue(s, "tel"));
		contacts[i].setCount( Integer.parseInt( TextUtil.extractTagValue(s, "pic") ) );
		contacts[i].setKind( Integer.parseInt( TextUtil.extractTagValue(s, "i") ) );		    
		i++;		    
	    }catch(RecordStoreException recordstoreexception){
	    	recordstoreexception.printStackTrace();
	    }	    	    
	}
	
	closeStore();

	if (contacts == null){
		return null;
	}
	
	return sortContacts(contacts);	
    }

    /**
     * Stable, because the inner loop shifts only on a strict greater-than, so two names equal
     * ignoring case keep their stored order; the given array itself is sorted and returned.
     */
    private Record[] sortContacts(Record[] contacts)
    {
		Record r;
		int pos;
	    
		for (int i = 1, len = contacts.length; i < len; i++)
		{
		    r = contacts[i];		    
		    
		    // Insertion sort, in place. It shifts while the earlier lowercase name compares
		    // greater, so names end up in ascending order, e.g. "Bob","ana" becomes "ana","Bob".
		    // Every name must be non-null.
		    for (pos = i-1; 
			(pos >= 0) && ((contacts[pos].getName().toLowerCase().compareTo((r.getName().toLowerCase())) > 0 ));
			pos--)
		    {
			contacts[pos+1] = contacts[pos];
		    }
		    
		    // place the r object at the appropriate location in the current Array
		    contacts[pos+1] = r;
	    
		}
	    return contacts;
    }
    
    //delete contact
    protected final boolean deleteContact(int contactId) {
	return deleteRecord(contactId, "contactos");

    }
	     
    
    /**
     * Overwrites record contactId in place; its <i> tag takes r.getKind(), not contactId. Returns
     * true only when setRecord succeeded, so an unknown ID gives false.
     */
    protected final boolean updateContact(int contactId, Record r) {
	
	boolean updated = false;
	openStore("contactos");
	try
	{
		String s = new StringBuffer()
		    .append("<i>").append(r.getKind())
		    .append("</i><c>").append(r.getName())
		    .append("</c><ma>").append(r.getDescription())
		    .append("</ma><tel>").append(r.getUrl())
		    .append("</tel><ali>").append(r.getTag())
		    .append("</ali><pic>").append(r.getCount())
		    .append("</pic>")
		    .toString();			    
	
		store.setRecord(contactId, 
		    s.getBytes(), 
		    0, 
		    s.getBytes().length);
		
		updated = true;
	} 
	catch(InvalidRecordIDException iridexc)
	{
	    iridexc.printStackTrace();
	} 
	catch(RecordStoreException rse)
	{
	    rse.printStackTrace();
	}	
	    
	closeStore();	
	return updated;
    }	
    
    /**
     * Credentials live in one record: the first save adds it, which in a new store gets ID 1, and
     * later saves overwrite ID 1. autoLogin is written as its decimal value, e.g. 1 becomes
     * <auto>1</auto>.
     */
    protected final void saveCredentials(String user, String contrasena,byte autoLogin) { 
		
	openStore("usr-pass");	
	
	String s  = new StringBuffer()
	
	    .append("<user>").append(user)
	    .append("</user><pass>").append(contrasena)
	    .append("</pass>")
	    .append("<auto>").append(autoLogin)
	    .append("</auto>").toString();
		
	    try {
		if (store.getNumRecords() == 0)
		{		    
		    store.addRecord(s.getBytes(), 0, s.getBytes().length);
		}
		else
		{
		    store.setRecord( 1, s.getBytes(), 0, s.getBytes().length );
		}
	    } catch (RecordStoreException recordstoreexception) {		
	        recordstoreexception.printStackTrace();
	    }

	closeStore();		
    }
    
    /**
     * Reads record 1 written by saveCredentials; getPassword and getAutoLogin follow the same path
     * for <pass> and <auto>.
     */
    protected final String getUser() {
	
	openStore("usr-pass");	
	String s = "";

	try {    
	    s  = new String( store.getRecord(1) );
	} catch (RecordStoreException recordstoreexception) {
	    recordstoreexception.printStackTrace();
	}

	closeStore();
	return TextUtil.extractTagValue(s, "user");
    }

    protected final String getPassword() {
	    
	openStore("usr-pass");	
	String s = "";
	    
	try {
	    s  = new String( store.getRecord(1) );
	} catch (RecordStoreException recordstoreexception) {
	    recordstoreexception.printStackTrace();
	}
	    
	closeStore();
	    
	return TextUtil.extractTagValue(s, "pass");
    }

    protected final String getAutoLogin() {
	
	openStore("usr-pass");	
	String s = "";

	try {
	    s  = new String( store.getRecord(1) );
	} catch (RecordStoreException recordstoreexception) {
	    recordstoreexception.printStackTrace();
	}
	    
	closeStore();
	    
	return TextUtil.extractTagValue(s, "auto");
    }
    
    /**
     * Needs no open store; after deletion the next saveCredentials adds a fresh record that again
     * gets ID 1. Failures such as a missing store are ignored.
     */
    protected static void deleteCredentials() {
	
	try {
	    RecordStore.deleteRecordStore( "usr-pass");
	} catch (RecordStoreException ex) {}	    
    }	
	
    /**
     * Opening creates an empty store if none exists, so a first run returns 0 instead of failing;
     * errors also give 0.
     */
    protected final int getCredentialCount() {
	
	int i;
	openStore( "usr-pass");
	
	try {
	    i = store.getNumRecords();
	} catch (RecordStoreException recordstoreexception) {
	    i = 0;	    
	    recordstoreexception.printStackTrace();
	}

	closeStore();
	return i;
    }
    
    /**
     * The config store holds one record with <re>, <lo>, <ia> and <idm>. Each setter rewrites
     * record 1 changing only its own tag and copying the other three; on an empty store it adds a
     * record with 10, 20, 1 and 0 for the tags it does not set. Example: setLimit(50) on
     * <re>10</re><lo>20</lo><ia>1</ia><idm>0</idm> gives <lo>50</lo> with the rest kept.
     */
    protected final void setUpdateFlag(int flag) {
	String s;
	openStore("config14");
	try {
	    if (store.getNumRecords() == 0) {
		
		s  = new StringBuffer()
		    .append("<re>").append("10").append("</re>")
		    .append("<lo>").append("20").append("</lo>")
		    .append("<ia>").append(flag).append("</ia>")
		    .append("<idm>0</idm>")
		    .toString();
		
		store.addRecord(s.getBytes(), 0, s.getBytes().length);
	    }
	    else
	    {
		// Only the four tag values are carried over, so any other text in the record is dropped by
		// the rewrite.
		String stringRead = new String( store.getRecord(1) );
		
		String limitValue = TextUtil.extractTagValue(stringRead, "re");
		String contactsValue = TextUtil.extractTagValue(stringRead, "lo");
		String idiomaActual = TextUtil.extractTagValue(stringRead, "idm");
		
		
		s  = new StringBuffer()
		    .append("<re>").append(limitValue).append("</re>")
		    .append("<lo>").append(contactsValue).append("</lo>")
		    .append("<ia>").append(flag).append("</ia>")
		    .append("<idm>").append(idiomaActual).append("</idm>")
		    .toString();
		
		store.setRecord(1, s.getBytes(), 0, s.getBytes().length);		
	    }
	} catch (RecordStoreException recordstoreexception) {
	    recordstoreexception.printStackTrace();
	}

	closeStore();	
    }
    
    /**
     * Only <lo> changes; <re>, <ia> and <idm> are copied from record 1.
     */
    protected final void setLimit(int numberOfContacts) {
	    
	String s;
	openStore("config14");
	try
	{
	    if (store.getNumRecords() == 0)
	    {		
		s  = new StringBuffer()
		    .append("<re>").append("10").append("</re>")
		    .append("<lo>").append(numberOfContacts).append("</lo>")
		    .append("<ia>").append("1").append("</ia>")
		    .append("<idm>0</idm>")
		    .toString();		
		store.addRecord(s.getBytes(), 0, s.getBytes().length);
	    }
	    else
	    {
		String stringRead = new String( store.getRecord(1) );	
		
		String msgsValue = TextUtil.extractTagValue(stringRead, "re");
		String activeValue = TextUtil.extractTagValue(stringRead, "ia");
		String idiomaActual = TextUtil.extractTagValue(stringRead, "idm");
		
		s  = new StringBuffer()
		    .append("<re>").append(msgsValue).append("</re>")
		    .append("<lo>").append(numberOfContacts).append("</lo>")
		    .append("<ia>").append(activeValue).append("</ia>")
		    .append("<idm>").append(idiomaActual).append("</idm>")
		    .toString();
		
		store.setRecord(1, s.getBytes(), 0, s.getBytes().length);
	    }	
	} catch (RecordStoreException recordstoreexception) {
		
	    recordstoreexception.printStackTrace();
	}
	closeStore();
	
    }  
    
    /**
     * Only <re> changes; the other three tags are copied.
     */
    protected final void setReconnectTime(int seconds) {
	    
	String s;
	openStore("config14");
	try
	{
	    if (store.getNumRecords() == 0)
	    {		
		s  = new StringBuffer()
		    .append("<re>").append(seconds).append("</re>")
		    .append("<lo>").append("20").append("</lo>")
		    .append("<ia>").append("1").append("</ia>")
		    .append("<idm>0</idm>")
		    .toString();
		
		store.addRecord(s.getBytes(), 0, s.getBytes().length);
	    }
	    else
	    {
		String stringRead = new String( store.getRecord(1) );
		
		String contactsValue = TextUtil.extractTagValue(stringRead, "lo");
		String activeValue = TextUtil.extractTagValue(stringRead, "ia");
		String idiomaActual = TextUtil.extractTagValue(stringRead, "idm");
		
		s  = new StringBuffer()
		    .append("<re>").append(seconds).append("</re>")
		    .append("<lo>").append(contactsValue).append("</lo>")
		    .append("<ia>").append(activeValue).append("</ia>")
		    .append("<idm>").append(idiomaActual).append("</idm>")
		    .toString();
		
		store.setRecord(1, s.getBytes(), 0, s.getBytes().length);
	    }
	} 
	catch (RecordStoreException recordstoreexception) 
	{
	    recordstoreexception.printStackTrace();
	}

	closeStore();	
    }     
    
    /**
     * Only <idm> changes; unlike the other setters, a failure here is dropped without printing a
     * stack trace.
     */
    protected final void setLanguage(int language) {
	    
	String s;
	openStore("config14");
	try
	{
	    if (store.getNumRecords() == 0)
	    {		
		s  = new StringBuffer()
		    .append("<re>").append("10").append("</re>")
		    .append("<lo>").append("20").append("</lo>")
		    .append("<ia>").append("1").append("</ia>")
		    .append("<idm>").append(language).append("</idm>")
		    .toString();
		
		store.addRecord(s.getBytes(), 0, s.getBytes().length);
	    }
	    else
	    {
		String stringRead = new String( store.getRecord(1) );
		
		String contactsValue = TextUtil.extractTagValue(stringRead, "lo");
		String contactsValue2 = TextUtil.extractTagValue(stringRead, "ia");
		String synchValue = TextUtil.extractTagValue(stringRead, "re");
		
		s  = new StringBuffer()
		    .append("<re>").append(synchValue).append("</re>")
		    .append("<lo>").append(contactsValue).append("</lo>")
		    .append("<ia>").append(contactsValue2).append("</ia>")
		    .append("<idm>").append(language).append("</idm>")
		    .toString();
		
		store.setRecord(1, s.getBytes(), 0, s.getBytes().length);
	    }
	} catch (RecordStoreException recordstoreexception) {}
	
	closeStore();	
	
    }
   
    /**
     * Maps a key to a tag and parses it as an int: "LimitOkys" to <lo>, "Reconecc" to <re>,
     * "isActualizar" to <ia>, "Idioma" to <idm>, so <lo>20</lo> makes "LimitOkys" return 20.
     * Returns -300 when record 1 cannot be read, as on a store just created empty by this open,
     * -200 when the record is empty text, and -100 for any other key.
     */
    protected final int getConfigValue(String value) {
	
	String stringRead;

	openStore("config14");	
	try
	{
	    stringRead = new String( store.getRecord(1) );
	    
	} catch (RecordStoreException recordstoreexception) {	    
	    closeStore();
	    return -300;
	}	
	    
	closeStore();
		    
	if (!stringRead.equals(""))
	{
	    if (value.equals("LimitOkys"))
	    {		
		return Integer.parseInt(TextUtil.extractTagValue(stringRead, "lo"));
	    }
	    
	    if (value.equals("Reconecc"))
	    {		
		return Integer.parseInt(TextUtil.extractTagValue(stringRead, "re"));
	    }
	    
	    if (value.equals("isActualizar"))
	    {		
		return Integer.parseInt(TextUtil.extractTagValue(stringRead, "ia"));
	    }
	    
	    if (value.equals("Idioma"))
	    {
		return Integer.parseInt(TextUtil.extractTagValue(stringRead, "idm"));
	    }
	    
	    return -100;
	}	    
	
	return -200;
    }	
	
	
    /**
     * Sums the record counts of all six stores and reports whether any holds a record; on a fresh
     * install the opens leave all six existing as empty stores.
     */
    protected final boolean hasAnyRecords() {
	int i = 0;	
	openStore("mensajes-contactos-F");
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}
	closeStore();
	
	openStore("mensajes-contactos-E");
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}		
	closeStore();
	
	openStore("mensajes-contactos-R");	
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}		
	closeStore();
	
	openStore("contactos");	
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}			
	closeStore();
	
	openStore("usr-pass");	
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}			
	closeStore();
	
	openStore("config14");	
	try {
	    i += this.store.getNumRecords();
	} catch (RecordStoreNotOpenException ex) {	    
	    ex.printStackTrace();
	}			
	
	closeStore();	
	if (i > 0)
	{
	    return true;
	}
	else
	{
	    return false;
	}	
    }
    
    /**
     * Removes all six stores; each deletion catches its own failure, so one missing store does not
     * stop the rest.
     */
    protected final void deleteAllData() {
		
	deleteStore("mensajes-contactos-R");
	deleteStore("mensajes-contactos-E");
	deleteStore("mensajes-contactos-F");
	deleteCredentials();
	deleteStore("contactos");		
	deleteStore("config14");
    }
    
    //checking storage limits
    protected final void trimRecordStores( ) {	   
		// Caps every store that listRecordStores reports, not only those named in this class:
		// contactos at 125 records, any other at 25. Surplus records are deleted in enumeration
		// order, which MIDP leaves undefined without a comparator, so which records go is not
		// defined. Example: 30 records in a message store gives eliminar 5, deleting the first 5
		// enumerated.
		String[] sListaRS;
		if ((sListaRS = RecordStore.listRecordStores()) != null)
		{
		    
		    for (int i = 0, len = sListaRS.length; i < len; i++)
		    {
			int maxrecords;
			if (sListaRS[i].equals("contactos"))
			{	
			    maxrecords = 125;
			}
			else
			{
			    maxrecords = 25;
			}
			
			openStore(sListaRS[i]);
				    			
			try {
			    int actualRecords;
			    
			    if ((actualRecords = this.store.getNumRecords()) > maxrecords) 
			    {					
				RecordEnumeration re = store.enumerateRecords(null, 
						    null, 
						    false);
				int eliminar = actualRecords - maxrecords;
				int mid;
				
				// The non-short-circuit & evaluates both sides; the loop ends once eliminar
				// reaches 0 or the enumeration runs out.
				while (re.hasNextElement() & eliminar != 0)
				{
				    try
				    {
					mid = re.nextRecordId();
					try 
					{
					    store.deleteRecord(mid);
					} 
					catch(InvalidRecordIDException iridexc)
					{
					    iridexc.printStackTrace();
					} 
					catch(RecordStoreException rsexc)
					{
					    rsexc.printStackTrace();
					}
				    }	catch(InvalidRecordIDException invalidrecordidexception)	{}
				
					// Decremented even when a delete fails, so at most the surplus count of
					// deletions is attempted.
					eliminar--;
					
				}
				
				re.destroy();
			    }
				
			} catch (RecordStoreNotOpenException ex) {				
			}
			closeStore();
		    }		    
		}
	    }    	
}
