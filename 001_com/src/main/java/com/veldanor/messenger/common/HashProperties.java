/*
 * Loads an ini-style key=value text file into this Hashtable, and offers static helpers that set
 * Swing fonts and read per-port key strings from ini/server.key. getInstance creates an instance
 * and calls load, which reads the file twice: first as Properties only to find ini.encoding, then
 * line by line in that charset to fill the table that getProperty reads. setFont walks component,
 * menu and tree structures recursively and picks a branch by the object's type. getHostKey and
 * getSystemKey both read entries through readKey; getSystemKey decrypts the system entry with the
 * host entry through MD5Hash.decodeAES and returns one integer field of the result.
 */
package com.veldanor.messenger.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class HashProperties extends Hashtable {

    /**
     * Static, so each load overwrites it, and the charset of the last file loaded is what all
     * readers of this field see.
     */
    public static String ini_encoding;
    /**
     * Prefixes for entries in server.key; callers append "." and the port, so port 9000 gives
     * "key.host.9000".
     */
    public final static String HOST_KEY = "key.host";
    public final static String SYSTEM_KEY = "key.system";
    /**
     * Positions of the fields in the colon-separated decrypted system key that getSystemKey
     * selects by index.
     */
    public final static int INDEX_MAX_DATABASE_USER = 0;
    public final static int INDEX_MAX_SERVER_USER = 1;
    public final static int INDEX_FUNCTION_KEY = 2;
    /**
     * Each flag uses its own bit, so they can be OR-ed together; 5 means FUNCTION_SOFTPHONE plus
     * FUNCTION_STREAMING.
     */
    public final static int FUNCTION_SOFTPHONE = 0x01;
    public final static int FUNCTION_CONFERENCE = 0x02;
    public final static int FUNCTION_STREAMING = 0x04;

    /**
     * The Properties pass exists only to read ini.encoding, falling back to the JVM file.encoding;
     * the second pass must come after it because the reader needs that charset to decode the
     * lines.
     */
    protected void load(String ini_file) throws FileNotFoundException, IOException {

        FileInputStream fis = new FileInputStream( ini_file );

        Properties p = new Properties();
        p.load( fis );
        fis.close();

        ini_encoding = p.getProperty( "ini.encoding" );
        if( ini_encoding == null ) ini_encoding = System.getProperty( "file.encoding" );

        File f = new File( ini_file );
        BufferedReader br = new BufferedReader( new InputStreamReader( new FileInputStream( f ), ini_encoding ) );
        String line = null,key = null,value = null;
        while( ( line = br.readLine() ) != null ) {

            line = line.trim();

            if( line.length() == 0 ) continue;

            char first_char = line.charAt(0);
            if( first_char == ';' || first_char == '#' || first_char == '/' ) continue;

            // Only the first '=' splits the line, so "a=b=c" stores key "a" with value "b=c". A
            // line without '=' is skipped, and a later duplicate key overwrites the earlier value.
            int point = line.indexOf('=');

            if( point == -1 )  continue;

            key = line.substring( 0,point ).trim();
            value = line.substring( point + 1 ).trim();
            put( key,value );
        }

        br.close();
    }

    /**
     * Logs the stack trace and rethrows the same exception, so callers still have to handle a
     * missing or unreadable file.
     */
    public static HashProperties getInstance(String ini_file) throws FileNotFoundException, IOException {

        try {

            HashProperties hp = new HashProperties();
            hp.load( ini_file );
            return hp;
        } catch (FileNotFoundException e){
            LogManager.printStackTrace(e);
            throw e;
        } catch (IOException e){
            LogManager.printStackTrace(e);
            throw e;
        }
    }

    /**
     * load stores only strings, so this returns null just when the key is absent.
     */
    public String getProperty( String key )
    {
        return (String)get( key );
    }

    public String getProperty( String key, String defaultValue )
    {
        String value = getProperty( key );

        if( value != null )
            return value;
        else
            return defaultValue;
    }

    /**
     * The order of the type checks matters: the table, menu, tree, tree node and list branches
     * return early, so a JTable's child components are not visited. Any other JComponent gets its
     * TitledBorder font and then falls through to the Component and Container steps below, which
     * also serve plain AWT objects. A null font or object changes nothing.
     */
    public static void setFont( Object object, Font f )
    {
        if( f==null || object==null ) return;

        if( object instanceof javax.swing.JTable ) {

            javax.swing.JTable table = (javax.swing.JTable)object;
            table.setFont( f );
            table.getTableHeader().setFont( f );
            return;

        } else if( object instanceof javax.swing.MenuElement ) {

            javax.swing.MenuElement menu = (javax.swing.MenuElement)object;
            if( menu instanceof javax.swing.JMenuItem ) ((javax.swing.JMenuItem)menu).setFont( f );

            // A JMenu's sub element is its popup menu, whose sub elements are the items, so this
            // recursion reaches nested items at any depth.
            for( int i=0; i<menu.getSubElements().length; i++ ) {
                setFont( menu.getSubElements()[i],f );
            }

            return;

        } else if( object instanceof javax.swing.JTree ) {

            javax.swing.JTree tree = (javax.swing.JTree)object;
            tree.setFont( f );
            // The root goes through the DefaultMutableTreeNode branch; a null root stops at the
            // null check.
            setFont( tree.getModel().getRoot(),f );
            return;
        } else if( object instanceof DefaultMutableTreeNode ) {


            DefaultMutableTreeNode node = (DefaultMutableTreeNode)object;
            Object userObject = node.getUserObject();

            // Only user objects that are JComponents are updated; strings and other user objects
            // are left as they are.
            if( userObject != null && userObject instanceof javax.swing.JComponent )
                setFont( userObject,f );

            Enumeration e = node.children();
            while( e.hasMoreElements() ) {
                setFont( e.nextElement(),f );
            }

            return;
        } else if( object instanceof javax.swing.JList ) {

            javax.swing.JList jList = (javax.swing.JList)object;
            // Only a renderer that is a JLabel, as the default list renderer is, can take the
            // font; the list component itself keeps its own font.
            if( jList.getCellRenderer() instanceof javax.swing.JLabel ) {

                javax.swing.JLabel jLabel = (javax.swing.JLabel)jList.getCellRenderer();
                jLabel.setFont( f );
            }

            return;
        } else if( object instanceof javax.swing.JComponent ) {

            javax.swing.JComponent jComp = (javax.swing.JComponent)object;
            javax.swing.border.Border border = jComp.getBorder();

            if( border != null && border instanceof javax.swing.border.TitledBorder )
                ((javax.swing.border.TitledBorder)border).setTitleFont( f );
        } 
        
        if( object instanceof java.awt.Component ) {

            Component comp = (Component)object;
            comp.setFont( f );
        } 

        if( object instanceof java.awt.Container ) {

            Container container = (Container)object;
            // Recursing per child gives nested panels the font at every depth.
            for( int i=0; i < container.getComponents().length; i++ ) {
                setFont( container.getComponent( i ),f );
            }

            return;
        }

        return;
    }

    public static void print_comp( Component comp ) {

        if( comp instanceof java.awt.Container ) {

            Container container = (Container)comp;
            for( int i=0; i < container.getComponents().length; i++ ) {
                 print_comp( container.getComponent( i ) );
            }

            return;
        }
    }

    /**
     * 시스템 && 호스트 키 불러오기
     *
     * @param   key         key type
     *
     * @return  String
     */
    private static String readKey(String key){

        // Reopens ini/server.key, relative to the working directory, on every call. A missing file
        // or missing key logs a message and ends the JVM with status 0; any other failure logs and
        // returns null, which the callers below treat as having no key.
        try {

            Properties p = new Properties();

            FileInputStream fis = new FileInputStream("ini"+ File.separator +"server.key");

            p.load(fis);
            fis.close();

            String value = p.getProperty(key);

            if( value == null ){
                LogManager.println(LogManager.logDebug,"Key Not Found Error : Please Ask to System Provider");
                System.exit(0);
            }

            return value.trim();

        } catch( FileNotFoundException ex ){
            LogManager.println(LogManager.logDebug,"Key Not Found Error : Please Ask to System Provider");
            ex.printStackTrace(System.out);
            System.exit(0);
            return null;

        } catch( Exception ex ){
            ex.printStackTrace(System.out);

            LogManager.println(LogManager.logDebug,"Key Not Found Error : Please Ask to System Provider");
            return null;
        }

    }

    /**
     * 호스트 키 불러오기
     *
     * @param   port        port
     *
     * @return  String
     */
    public static String getHostKey(int port) {

        // Looks up key.host.<port>. A value without a leading '@' is returned unchanged; with '@',
        // the remainder is prefixed by this machine's MAC address with ':' and '-' removed, so
        // "@XYZ" on a MAC read as "0A-1B" gives "0A1BXYZ". Any exception returns null.
        try{

            String key = readKey(HOST_KEY + "." + String.valueOf(port));
            if( key == null ) return null;

            // mac address를 사용하는 경우 : @ + 키
            if( !key.startsWith("@")) return key;

            key = key.substring(1);

            // mac address read
            String macAddress = NetworkInfo.getMacAddress();

            // Mac address에서 "-" 과 ":"을 제거한다
            macAddress = macAddress.replaceAll(":","");
            macAddress = macAddress.replaceAll("-","");

            return macAddress+key;

        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * 시스템 키 불러오기
     *
     * @param   port        port
     * @param   index       system index
     *
     * @return  int
     */
    public static int getSystemKey(int port, int index) {

        // Reads the raw host entry, not getHostKey, so a leading '@' is only stripped by decodeAES
        // and no MAC is added. The system entry is decrypted with the host entry as key and split
        // on ':'; for a decrypted "100:20:5", INDEX_FUNCTION_KEY yields 5. A missing field, a
        // non-numeric field or a decryption failure logs the error and exits the JVM.
        try{

            String host_key = readKey(HOST_KEY + "." + String.valueOf(port));
            if( host_key == null ) return 0;

            String system_key = readKey(SYSTEM_KEY + "." + String.valueOf(port));
            if( system_key == null ) return 0;

            // host_key must hold at least 32 hex digits after any '@', because decodeAES builds a
            // 16-byte AES key from it.
            String value = MD5Hash.decodeAES(host_key, system_key);

            Vector v = new Vector();
            StringTokenizer Tokenizer = new StringTokenizer(value, ":");
            while( Tokenizer.hasMoreTokens() ) v.addElement( Tokenizer.nextToken() );

            return Integer.parseInt((String)v.elementAt(index));

        } catch (Exception ex) {
            LogManager.println(LogManager.logDebug,ex.toString());
            System.exit(0);
            return 0;
        }
    }
}
