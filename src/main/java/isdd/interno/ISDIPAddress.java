/*
 * Holds an IPv4 address in both dotted text and packed 32-bit int form, and each constructor
 * derives the missing form through the two static converters.
 */
package isdd.interno;

import isdd.util.ISDCodigosRetorno;
import isdd.util.ISDException;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ISDIPAddress
{
	private int m_ipInt;
	private String m_ipString;

    public ISDIPAddress(int ipInt)
    {
    	m_ipInt = ipInt;
    	m_ipString = iptoString(ipInt);
    }
    
    public ISDIPAddress(String ipString) throws ISDException
    {
    	m_ipString = ipString;
    	m_ipInt = iptoInt(ipString);
    }
    
    public static String iptoString(int ipI)
	{
    	String ip = "";
        for (int i = 3; i > 0 ; i--) {
            ip = ip + Integer.toString((ipI >> (i*8))& 0xff) + ".";
        }   
        ip = ip + Integer.toString(ipI & 0xff);
        return ip;
	}
	
	public static int iptoInt(String ipS) throws ISDException
    {
		int ip = 0;
        try {
            StringTokenizer st = new StringTokenizer(ipS,".");
            for (int i = 3; i >= 0; i--) {
                ip += Integer.parseInt(st.nextToken()) << (8 * i);
            }
            return ip;
	    }
	    catch (NumberFormatException e) {
            throw new ISDException("", "IPAddress.iptoInt()", ISDCodigosRetorno.ERR_UTILIZACAO, 0);
	    }
	    catch (NoSuchElementException e) {
	        throw new ISDException("", "IPAddress.iptoInt()", ISDCodigosRetorno.ERR_UTILIZACAO, 0);
	    }
    }

	public int toInt(){
		return m_ipInt;
	}
	
	public String toString(){
		return m_ipString;
	}
	
	public int getiIP() {
		return m_ipInt;
	}
		
	public String getstrIP(){
		return m_ipString;
	}
}
