/*
 * Carries one option as a key string and a value string, and the public constants list known
 * option keys and int error codes. The pair is written to a TextStream as two tokens, key then
 * value, each of the form prefix + name + ": " + quoted text, and decode reads them back in that
 * order. Fields are reached through getKey/setKey and getValue/setValue, which consult an optional
 * AccessControlList attached once by setACL, or through the generic Element methods by index 0 and
 * 1 or by name. The dirty flag is kept on that ACL, so the dirty methods throw NoAclException
 * until one is attached.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.api.pub.Notifier;
import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementDescriptor;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import java.util.Vector;

public class galritix_option implements Notifier, Element
{
	/*
	 * Option keys.
	 */
	public static final String GALRITIX_EXPIRY_OPTION = "EXPIRY";
	
	public static final String GALRITIX_PRIORITY_OPTION = "PRIORITY";
	
	public static final String GALRITIX_HOME_CLUSTER_HOSTNAME_OPTION = "HOME_CLUSTER";

	public static final String GALRITIX_ANDROID_PROJECT_ID_OPTION = "ANDROID_PROJECT_ID";
	
	public static final String GALRITIX_ERROR_VALUE_OPTION = "ERROR_VALUE";
		
	public static final String GALRITIX_PUSH_ORIG_REGISTER_OPTION = "PUSH_ORIG_REGISTER";
	
	/*
	 * Error codes for GALRITIX_ERROR_VALUE_OPTION.
	 */
	public static int ERRTYPE_UNKNOWN_HOME_CLUSTER = 2002;
	public static int ERRTYPE_UNKNOWN_DESTINATION_ADDRESS = 2003;
	public static int ERRTYPE_PUBLIC_KEY_MISMATCH = 2005;
	public static int ERRTPYE_SUBMISSION_FAILED = 2006;
	
	/**
	 * More option keys for the key field, alongside those listed above.
	 */
	public static final String GALRITIX_SCHEDULED_OPTION = "SCHEDULED";
	
	public static final String GALRITIX_PUBLIC_KEY_OPTION = "PUBLIC_KEY";
	
	/**
	 * Stays null until setACL; while it is null, getKey, getValue, setKey and setValue do no
	 * access check and no dirty marking.
	 */
	AccessControlList acl;
	private String userKey = null;
	
	/**
	 * Joined to "key"/"value" and "Key"/"Value" to form the names passed to checkRead and
	 * checkWrite; both stay empty unless the three-argument setACL sets them.
	 */
	String aclPrefix = "";
	String aclSuffix = "";
	/**
	 * encPrefixLength must track encPrefix's length, because decode uses it as an offset when
	 * slicing values out of tokens; setEncPrefix keeps the two together.
	 */
	String encPrefix = "";
	int encPrefixLength = 0;
			
	 public String key;
	 public String value;


	/**
	 * Only this constructor starts both fields as empty strings; the stream constructors leave a
	 * field null if decoding stops before it.
	 */
	public galritix_option(){
			key = new String("");
			value = new String("");
	}
	
	/**
	 * Throws InstantiationException unless decode read both key and value.
	 */
	public galritix_option( TextStream stream ) throws InstantiationException
	{
		decode(stream);
	}
	
	
	/**
	 * The prefix must be set first because decode compares each token with it; the decode result
	 * is not returned, so a short read leaves null fields.
	 */
	public galritix_option( TextStream stream, String encPrefix ) 
	{
		setEncPrefix(encPrefix);
		decode(stream, false, false);
	}
	
	
	/**
	 * With ignoreOthers true, a leading token without encPrefix is pushed back and nothing is
	 * assigned.
	 */
	public galritix_option( TextStream stream, boolean ignoreOthers )
	{
		decode(stream, true, ignoreOthers);
	}
	
	
	public void clearDirty() throws NoAclException
	{
		if( acl != null )
		{
			acl.dirty = false;
		}
		else
		{
			throw new NoAclException("Call to clearDirty(), with no ACL set");
		}
	}
	
	
	/**
	 * Gives 0 only when key and value both match and -1 otherwise, so it cannot order options; a
	 * null field on either side throws NullPointerException.
	 */
	public int compareTo(galritix_option that)
	{
		int retval = 0;
		boolean fail = false;
		
				if( this.key.compareTo(that.key) != 0 ) fail = true;
				if( !fail && this.value.compareTo(that.value) != 0 ) fail = true;
		
		if( !fail ) retval = 0;
		else retval = -1;
		
		return retval;
	}

	
	/**
	 * Only key and value move across; ACL, prefixes and userKey of the target are untouched.
	 */
	public void copyTo(galritix_option that)
	{
				that.key = this.key;
				that.value = this.value;
	}
	
	
	/**
	 * @return 0 on success, 1 if a field without the encoding prefix was found
	 * (it is pushed back into the stream), -1 on failure
	 */
	public int decode(TextStream stream, boolean skipNewline, boolean ignoreOthers)
	{
		String token = null;
		String val = null;
		int retval = -1;
		String elemName = null;

		elemName = "key";	
		// Example: with encPrefix "o." (length 2), the token o.key: "PRIORITY" matches, and
		// substring(3+2+2) = substring(7) leaves the quoted PRIORITY for unquote.
		token = stream.nextToken();
		// With ignoreOthers false the token is always claimed and must name key exactly; with it
		// true, a token not starting with encPrefix stops decoding with code 1. A claimed token
		// naming another field leaves the result at -1.
		if( (token != null && token.startsWith(encPrefix)) || ignoreOthers == false )
		{
			if( token != null && token.startsWith(encPrefix+elemName+": ") )
			{
				val = token.substring(elemName.length()+encPrefixLength+2);

					// key is stored before value is examined, so if value fails the old key is
					// already replaced.
					key = TextStream.unquote(val);

		
				elemName = "value";	
				token = stream.nextToken();
				if( (token != null && token.startsWith(encPrefix)) || ignoreOthers == false )
				{
					if( token != null && token.startsWith(encPrefix+elemName+": ") )
					{
						val = token.substring(elemName.length()+encPrefixLength+2);

							value = TextStream.unquote(val);

				
						// skipField is called only when both fields were read.
						if( skipNewline )
						{
							stream.skipField();
						}
	
						retval = 0;
					}
				}
				else
				{
					// unread puts the unclaimed token back for the caller's next read; key keeps
					// its newly decoded text.
					if( token != null ) stream.unread();
					retval = 1;
				}
		
			}
		}
		else
		{
			if( token != null ) stream.unread();
			retval = 1;
		}
		
		return( retval );
	}

	
	public void decode(TextStream stream) throws InstantiationException
	{
		// A return of 1 is treated as failure too, so the whole pair must be present.
		if( decode(stream, true, false) != 0 )
		{
			throw new InstantiationException( "Failed to decode payload" );
		}
	}
	
	
	/**
	 * Only decodes fields that start with the encoding prefix; a field that
	 * does not is left in the stream, ready to be decoded.
	 * 
	 * @param stream the stream to decode
	 * @return 1 if a field without the prefix was found, 0 on success
	 */
	public int decodeSubset(TextStream stream) throws InstantiationException
	{
		int retval = -1;
		// skipNewline is off, so the stream is not advanced past value; only -1 becomes an
		// exception, and 1 is returned.
		retval = decode(stream, false, true);
		if( retval < 0 )
		{
			throw new InstantiationException( "Failed to decode payload" );
		}
		return retval;
	}
	
	public galritix_option dupe()
	{
		// The duplicate is built by the no-argument constructor, so it carries no ACL, no prefixes
		// and no userKey.
		galritix_option that = new galritix_option();
		this.copyTo(that);
		return( that );
	}
	
	
	public void encode(TextStream stream)
	{
		encode( stream, true );
	}
	
	
	public void encode(TextStream stream, boolean addNewline)
	{
		StringBuilder sb = new StringBuilder();

		// The comma separates this pair from earlier stream content and is skipped when the stream
		// is empty.
		if( addNewline && stream.available() > 0 ) stream.addComma();

			// key must be written before value, since decode reads them in that order.
			stream.addToken(encPrefix+"key: "+TextStream.quote(key) );
			stream.addToken(encPrefix+"value: "+TextStream.quote(value) );

	
	}
	
	public Element genericDupe()
	{
		return( dupe() );
	}
	
	
	public String[] getElementNames()
	{
		// Array position is the element index: 0 is key, 1 is value, as getElementValue(int) and
		// the int-indexed setters assume.
		Vector<String> vec = new Vector<String>();
		vec.add("key");
		vec.add("value");
		
		String[] retarray = new String[vec.size()];
		
		for( int i=0; i<vec.size(); ++i ) retarray[i] = vec.elementAt(i);
	
		return( retarray );
	}
	
	
	public String getElementValue( int elem )
	{
		// This local shadows the field value, so case 1 needs this.value; any other index returns
		// "XXXXXXXX".
		String value = "XXXXXXXX";

		switch( elem )
		{
			 case	0:
						value = this.key;
						break;
			 case	1:
						value = this.value;
						break;

			default: value = "XXXXXXXX";
		};

		return( value );
	}
	
	public String getElementValue( String name )
	{
		String value = "XXXXXXXX";

			// The name must match exactly; any other name returns the placeholder, and a null name
			// throws NullPointerException.
			if( name.compareTo("key") == 0 ) value = this.key ;
			if( name.compareTo("value") == 0 ) value = this.value ;

		return( value );
	}
	
	
	public ElementDescriptor[] getElements()
	{
		Vector<ElementDescriptor> vec = new Vector<ElementDescriptor>();
		vec.add( new ElementDescriptor(this,"key",  3) );
		vec.add( new ElementDescriptor(this,"value",  3) );

		
		ElementDescriptor[] retarray = new ElementDescriptor[vec.size()];
		
		for( int i=0; i<vec.size(); ++i ) retarray[i] = vec.elementAt(i);
	
		return( retarray );
	}
	
	
	/**
	 * The option key, e.g. "PRIORITY" or "ERROR_VALUE".
	 * @throws IllegalAccessException
	 */
	public String getKey() throws IllegalAccessException
	{
		// Any denial comes from checkRead; with no ACL the key is returned unchecked.
		if( acl != null ) acl.checkRead(aclPrefix+"key",aclSuffix+"Key");
		return( this.key );
	}
	
	
	public Element getLListDefaultInstance( int elem )
	{
		String elemName = getElementNames()[elem];
		return( this.getLListDefaultInstance(elemName) );
	}

	public Element getLListDefaultInstance( String elemName )
	{
		Element retval = null;
		int nameStart = elemName.indexOf('.');
		
		if( nameStart >= 0 )
		{
			String lListField = elemName.substring(0,nameStart++);
			String subElemName = elemName.substring(nameStart);
		}
		
		return retval;
	}
	
	
	public Element[] getLListElementValue( int elem )
	{
		String elemName = getElementNames()[elem];
		return( this.getLListElementValue(elemName) );
	}

	
	public Element[] getLListElementValue( String elemName )
	{
		Element[] retval = null;
		int nameStart = elemName.indexOf('.');
		
		if( nameStart >= 0 )
		{
			String lListField = elemName.substring(0,nameStart++);
			String subElemName = elemName.substring(nameStart);
		}
		
		return retval;
	}
	
	public String getUserKey()
	{
		return userKey;
	}
	
	
	/**
	 * The option value.
	 * @throws IllegalAccessException
	 */
	public String getValue() throws IllegalAccessException
	{
		if( acl != null ) acl.checkRead(aclPrefix+"value",aclSuffix+"Value");
		return( this.value );
	}
	
	
	public boolean isDirty() throws NoAclException
	{
		if( acl != null )
		{
			return( acl.dirty );
		}
		else
		{
			throw new NoAclException("Call to isDirty(), with no ACL set");
		}
	}
	
	public Notifier newInstance()
	{
		return( new galritix_option() );
	}
	
	
	public void setACL(AccessControlList acl) throws IllegalAccessException
	{
		setACL(acl, "", "");
	}
	
	
	public void setACL(AccessControlList acl, String aclPrefix, String aclSuffix) throws IllegalAccessException
	{
		// Reattaching is refused, and a null acl fails with NullPointerException at the attached
		// assignment.
		if( this.acl != null )
		{
			throw new IllegalAccessException("ACL already assigned");
		}
		acl.attached = true;
		this.acl = acl;
		this.aclPrefix = aclPrefix;
		this.aclSuffix = aclSuffix;
	}
	
	
	public void setDataElement(int elem, byte[] value) throws ElementException
	{
		// An elem outside 0..1 throws ArrayIndexOutOfBoundsException here; the other int-indexed
		// setters share this lookup.
		String elemName = getElementNames()[elem];
		this.setDataElement(elemName, value);
	}

	
	public void setDataElement(String name, byte[] value) throws ElementException
	{
		// Both fields are strings, so every byte-data assignment is refused, whatever the name.
		throw new ElementException("Type mismatch");
	}
	

	public void setDataPtrElement(int elem, byte[] value) throws ElementException
	{
		String elemName = getElementNames()[elem];
		this.setDataPtrElement(elemName, value);
	}

		
	public void setDataPtrElement(String name, byte[] value)  throws ElementException
	{
		throw new ElementException("Type mismatch");
	}
	
	
	public void setDirty() throws NoAclException
	{
		if( acl != null )
		{
			acl.dirty = true;
		}
		else
		{
			throw new NoAclException("Call to setDirty(), with no ACL set");
		}
	}
	
	
	public void setEncPrefix( String prefix )
	{
		encPrefix = prefix;
		// prefix must not be null, since length() is called on it.
		encPrefixLength = prefix.length();
	}

	
	public void setIntegerElement(int elem, int value) throws ElementException
	{
		String elemName = getElementNames()[elem];
		this.setIntegerElement(elemName, value);
	}

	
	public void setIntegerElement(String name, int value) throws ElementException
	{
		throw new ElementException("Type mismatch");
	}
	
	
	/**
	 * The option key, e.g. "PRIORITY" or "ERROR_VALUE".
	 * @param key
	 * @throws IllegalAccessException
	 */
	public void setKey(String key) throws IllegalAccessException
	{
		if( acl != null ) acl.checkWrite(aclPrefix+"key",aclSuffix+"Key");
		// The dirty flag is raised only after checkWrite has allowed the change.
		if( acl != null ) acl.dirty = true;
		this.key = key;				
	}
	
	
	public void setLListElement( int elem, Element[] value ) throws ElementException
	{
		String elemName = getElementNames()[elem];
		this.setLListElement(elemName, value);
	}
	
	
	public void setLListElement( String elemName, Element[] value ) throws ElementException
	{
		throw new ElementException("Asked to set LListElement of thing that isn't an LList: num");
	}


	public void setStringElement(int elem, String value) throws ElementException
	{
		String elemName = getElementNames()[elem];
		this.setStringElement(elemName, value);
	}
	
	
	public void setStringElement(String name, String value) throws ElementException
	{
		throw new ElementException("Type mismatch");
	}
	
	
	public void setStringPtrElement(int elem, String value) throws ElementException
	{
		String elemName = getElementNames()[elem];
		this.setStringPtrElement(elemName, value);
	}
	
	public void setStringPtrElement(String name, String value) throws ElementException
	{
		// The generic path sets key or value and raises dirty without calling checkWrite; any
		// other name throws ElementException.
		if( name.compareTo("key") == 0 ){ if( acl != null ) acl.dirty = true; this.key = value; }
		else
			if( name.compareTo("value") == 0 ){ if( acl != null ) acl.dirty = true; this.value = value; }
		else
			throw new ElementException("Type mismatch");
	}
	
	
	public void setUserKey( String userKey )
	{
		this.userKey = userKey;
	}
	
	
	/**
	 * The option value.
	 * @param value
	 * @throws IllegalAccessException
	 */
	public void setValue(String value) throws IllegalAccessException
	{
		// A refused checkWrite stops the method before dirty is set or value changes.
		if( acl != null ) acl.checkWrite(aclPrefix+"value",aclSuffix+"Value");
		if( acl != null ) acl.dirty = true;
		this.value = value;				
	}
 }
