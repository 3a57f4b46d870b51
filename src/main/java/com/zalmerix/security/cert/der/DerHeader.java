package com.zalmerix.security.cert.der;

/**
 * Tag, value offset and value length of one DER element. The offset points past the tag and length
 * bytes, at the first content byte.
 */
public final class DerHeader {
	  private int tag;   // The tag of this element
	  private int offset; // The offset in the byte buffer of the first byte of the value for this element
	  private int length; // The length of the value for this element
	  
	  public static final int TAG_BOOLEAN = 0x1;
	  public static final int TAG_INTEGER = 0x2;
	  public static final int TAG_BIT_STRING = 0x3;
	  public static final int TAG_OCTET_STRING = 0x4;
	  public static final int TAG_NULL = 0x5;
	  public static final int TAG_OID = 0x6;
	  public static final int TAG_UTF8_STRING = 0x0C;
	  public static final int TAG_SEQUENCE = 0x30;
	  public static final int TAG_SET = 0x31;
	  public static final int TAG_PRINTABLE_STRING = 0x13;
	  public static final int TAG_T61_STRING = 0x14;
	  public static final int TAG_IA5_STRING = 0x16;
	  public static final int TAG_UTC_TIME = 0x17;
	  public static final int TAG_GENERALIZED_TIME = 0x18;
	  public static final int TAG_CONTEXT_SPECIFIC = 0x20;
	

	  public DerHeader(int tag,int offset,int length) {
	    this.tag = tag;
	    this.offset = offset;
	    this.length = length;
	  }
	  
	  public int getLength() {
	    return length;
	  }
	  
	  public int getOffset() {
	    return offset;
	  }
	  public int getTag() {
	    return tag;
	  }
	  /**
	   * Only the tag can change after construction; offset and length are fixed.
	   */
	  public void setTag(int tag){
		  this.tag=tag;
	  }
	}
