/*
 * Holds a request made of two strings, dev_key and api_key, and moves them to and from a
 * TextStream as tokens of the form prefix + name + ": " + quoted value. encode writes dev_key then
 * api_key, and decode reads them back in that same order, so the two must stay in step. Fields are
 * reached either through the named getters and setters, which consult an optional
 * AccessControlList once setACL has attached one, or through the generic Element methods that
 * address them by index 0 and 1 or by name. The dirty flag lives on the attached ACL, so the dirty
 * methods throw NoAclException until setACL is called.
 */
package com.zalmerix.galritix.api;

import com.zalmerix.galritix.api.pub.Listener;
import com.zalmerix.slingshot.ntl.AccessControlList;
import com.zalmerix.slingshot.ntl.Element;
import com.zalmerix.slingshot.ntl.ElementDescriptor;
import com.zalmerix.slingshot.ntl.ElementException;
import com.zalmerix.slingshot.ntl.NoAclException;
import com.zalmerix.slingshot.ntl.TextStream;

import java.util.Vector;

public class galritix_get_project_id_req implements Listener, Element
{
	/**
	 * Null until setACL runs; while it is null, the getters and setters make no access check and
	 * mark nothing dirty.
	 */
	AccessControlList acl;
	private String userKey = null;
	
	/**
	 * aclPrefix goes before the field name and aclSuffix before the accessor-style name in each
	 * ACL check; both stay empty unless the three-argument setACL sets them.
	 */
	String aclPrefix = "";
	String aclSuffix = "";
	/**
	 * Placed before every encoded field name; encPrefixLength must equal its length because decode
	 * uses it to cut the value out of each token, so change both only through setEncPrefix.
	 */
	String encPrefix = "";
	int encPrefixLength = 0;
			
	 public String dev_key;
	 public String api_key;


	/**
	 * Only this constructor gives the fields empty strings; the stream constructors leave a field
	 * null when its token is not decoded.
	 */
	public galritix_get_project_id_req(){
			dev_key = new String("");
			api_key = new String("");
	}
	
	/**
	 * Decodes with skipNewline on and throws InstantiationException unless both fields were read.
	 */
	public galritix_get_project_id_req( TextStream stream ) throws InstantiationException
	{
		decode(stream);
	}
	
	
	/**
	 * The prefix is set before decoding because decode matches tokens against it; decode's return
	 * code is discarded here, so a failed read shows only as null fields.
	 */
	public galritix_get_project_id_req( TextStream stream, String encPrefix ) 
	{
		setEncPrefix(encPrefix);
		decode(stream, false, false);
	}
	
	
	/**
	 * With ignoreOthers true, a first token lacking encPrefix is pushed back and the object keeps
	 * null fields.
	 */
	public galritix_get_project_id_req( TextStream stream, boolean ignoreOthers )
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
	 * Returns 0 only when both fields are equal and -1 in every other case, so it answers
	 * equality, not order; a null field on either side throws NullPointerException.
	 */
	public int compareTo(galritix_get_project_id_req that)
	{
		int retval = 0;
		boolean fail = false;
		
				if( this.dev_key.compareTo(that.dev_key) != 0 ) fail = true;
				if( !fail && this.api_key.compareTo(that.api_key) != 0 ) fail = true;
		
		if( !fail ) retval = 0;
		else retval = -1;
		
		return retval;
	}

	
	/**
	 * Copies only the two field references; the target keeps its own acl, prefixes and userKey.
	 */
	public void copyTo(galritix_get_project_id_req that)
	{
				that.dev_key = this.dev_key;
				that.api_key = this.api_key;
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

		elemName = "dev_key";	
		// Example: with encPrefix "" the token dev_key: "abc" passes both checks, and
		// substring(7+0+2) drops the name and ": " to leave the quoted text for unquote. A token
		// that has the prefix but names another field leaves retval at -1.
		token = stream.nextToken();
		// This test decides whether the token belongs to this object: with ignoreOthers false
		// every token is taken and must match exactly, while with it true a token lacking
		// encPrefix ends decoding with code 1.
		if( (token != null && token.startsWith(encPrefix)) || ignoreOthers == false )
		{
			if( token != null && token.startsWith(encPrefix+elemName+": ") )
			{
				val = token.substring(elemName.length()+encPrefixLength+2);

					// dev_key is assigned before api_key is checked, so a later failure still
					// leaves the new dev_key in place.
					dev_key = TextStream.unquote(val);

		
				elemName = "api_key";	
				token = stream.nextToken();
				if( (token != null && token.startsWith(encPrefix)) || ignoreOthers == false )
				{
					if( token != null && token.startsWith(encPrefix+elemName+": ") )
					{
						val = token.substring(elemName.length()+encPrefixLength+2);

							api_key = TextStream.unquote(val);

				
						// skipField is reached only after both fields have been read.
						if( skipNewline )
						{
							stream.skipField();
						}
	
						retval = 0;
					}
				}
				else
				{
					// unread hands the foreign token back so the caller can read it next; the
					// dev_key just decoded stays set.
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
		// Any non-zero result, including 1 for a token pushed back, counts as failure here.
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
		// skipNewline is false, so the stream is left right after api_key.
		retval = decode(stream, false, true);
		if( retval < 0 )
		{
			throw new InstantiationException( "Failed to decode payload" );
		}
		return retval;
	}
	
	public galritix_get_project_id_req dupe()
	{
		// The copy starts from the no-argument constructor, so it has no ACL, empty prefixes and
		// no userKey.
		galritix_get_project_id_req that = new galritix_get_project_id_req();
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

		// A comma is written only when the stream already holds data, so the first object encoded
		// gets no leading separator.
		if( addNewline && stream.available() > 0 ) stream.addComma();

			// The field order and the name: format here must match what decode expects.
			stream.addToken(encPrefix+"dev_key: "+TextStream.quote(dev_key) );
			stream.addToken(encPrefix+"api_key: "+TextStream.quote(api_key) );

	
	}
	
	public Element genericDupe()
	{
		return( dupe() );
	}
	
	
	public String getApiKey() throws IllegalAccessException
	{
		// With no ACL attached, the value is returned without any check.
		if( acl != null ) acl.checkRead(aclPrefix+"api_key",aclSuffix+"ApiKey");
		return( this.api_key );
	}
	
	public String getDevKey() throws IllegalAccessException
	{
		if( acl != null ) acl.checkRead(aclPrefix+"dev_key",aclSuffix+"DevKey");
		return( this.dev_key );
	}
	
	public String[] getElementNames()
	{
		// Each name's array index is the index used by getElementValue(int) and the int setters: 0
		// for dev_key, 1 for api_key.
		Vector<String> vec = new Vector<String>();
		vec.add("dev_key");
		vec.add("api_key");
		
		String[] retarray = new String[vec.size()];
		
		for( int i=0; i<vec.size(); ++i ) retarray[i] = vec.elementAt(i);
	
		return( retarray );
	}
	
	
	public String getElementValue( int elem )
	{
		// Any index other than 0 or 1 falls to the default and returns the placeholder "XXXXXXXX".
		String value = "XXXXXXXX";

		switch( elem )
		{
			 case	0:
						value = this.dev_key;
						break;
			 case	1:
						value = this.api_key;
						break;

			default: value = "XXXXXXXX";
		};

		return( value );
	}
	
	public String getElementValue( String name )
	{
		String value = "XXXXXXXX";

			// Names are matched exactly; an unknown name yields the placeholder, and a null name
			// throws NullPointerException.
			if( name.compareTo("dev_key") == 0 ) value = this.dev_key ;
			if( name.compareTo("api_key") == 0 ) value = this.api_key ;

		return( value );
	}
	
	
	public ElementDescriptor[] getElements()
	{
		Vector<ElementDescriptor> vec = new Vector<ElementDescriptor>();
		vec.add( new ElementDescriptor(this,"dev_key",  3) );
		vec.add( new ElementDescriptor(this,"api_key",  3) );

		
		ElementDescriptor[] retarray = new ElementDescriptor[vec.size()];
		
		for( int i=0; i<vec.size(); ++i ) retarray[i] = vec.elementAt(i);
	
		return( retarray );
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
	
	public Listener newInstance()
	{
		return( new galritix_get_project_id_req() );
	}
	
	
	public void setACL(AccessControlList acl) throws IllegalAccessException
	{
		setACL(acl, "", "");
	}
	
	
	public void setACL(AccessControlList acl, String aclPrefix, String aclSuffix) throws IllegalAccessException
	{
		// An ACL can be attached only once; a second call throws, and a null acl throws
		// NullPointerException on the next line.
		if( this.acl != null )
		{
			throw new IllegalAccessException("ACL already assigned");
		}
		acl.attached = true;
		this.acl = acl;
		this.aclPrefix = aclPrefix;
		this.aclSuffix = aclSuffix;
	}
	

	public void setApiKey(String api_key) throws IllegalAccessException
	{
		if( acl != null ) acl.checkWrite(aclPrefix+"api_key",aclSuffix+"ApiKey");
		// checkWrite runs before dirty is set and the field changes, so a rejected write leaves
		// both untouched.
		if( acl != null ) acl.dirty = true;
		this.api_key = api_key;				
	}
	
	
	public void setDataElement(int elem, byte[] value) throws ElementException
	{
		// An index outside 0..1 throws ArrayIndexOutOfBoundsException before dispatch; the other
		// int-indexed setters behave the same way.
		String elemName = getElementNames()[elem];
		this.setDataElement(elemName, value);
	}

	
	public void setDataElement(String name, byte[] value) throws ElementException
	{
		// Neither field takes byte data, so every name is rejected.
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
	
	
	public void setDevKey(String dev_key) throws IllegalAccessException
	{
		if( acl != null ) acl.checkWrite(aclPrefix+"dev_key",aclSuffix+"DevKey");
		if( acl != null ) acl.dirty = true;
		this.dev_key = dev_key;				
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
		// A null prefix throws NullPointerException here.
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
		// Of the generic setters, only this one accepts the fields; it marks dirty but makes no
		// checkWrite call, unlike setDevKey and setApiKey.
		if( name.compareTo("dev_key") == 0 ){ if( acl != null ) acl.dirty = true; this.dev_key = value; }
		else
			if( name.compareTo("api_key") == 0 ){ if( acl != null ) acl.dirty = true; this.api_key = value; }
		else
			throw new ElementException("Type mismatch");
	}
	
	
	public void setUserKey( String userKey )
	{
		this.userKey = userKey;
	}
 }
