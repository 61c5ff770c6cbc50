/*
 * Static console logging helpers and timestamp utilities. println and print write to System.out
 * only when the boolean level argument is true, and callers pass the logMessage or logDebug
 * switches for it; println also prefixes a millisecond timestamp from getMsDateString. In this
 * class the shared SimpleDateFormat fields are used only inside synchronized static methods, which
 * serializes access to them, since SimpleDateFormat is not thread-safe. logPacket filters and
 * shortens packet dumps and then prints them through println.
 */
package com.veldanor.messenger.common;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;

public class LogManager {

    public static String lineSeparator = System.getProperty( "line.separator" );
    /**
     * Passed as the level argument; setting either one to false silences every call that passes
     * it.
     */
    public static boolean logMessage = true;
    public static boolean logDebug = true;

    /**
     * dbDateFormat gives 14 digits to the second, logDateFormat 17 digits to the millisecond, and
     * msDateFormat a readable form that includes milliseconds.
     */
    public static SimpleDateFormat dbDateFormat = new SimpleDateFormat( "yyyyMMddHHmmss" );
    public static SimpleDateFormat logDateFormat = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
    public static SimpleDateFormat msDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS" );

    /**
     * Prints every system property, then each available charset with its aliases indented by four
     * spaces.
     */
    public static void main( String args[] ) throws Exception {

        Properties p = System.getProperties();

        Enumeration en = p.keys();
        while( en.hasMoreElements() ) {
            String key = (String)en.nextElement();
            System.out.println( key + " : " + p.getProperty( key ) );
        }

        // print the supported charsets with their aliases

        SortedMap charsets = Charset.availableCharsets();
        Set names = charsets.keySet();

        Iterator i = names.iterator();
        while( i.hasNext() ) {

            String name = (String)i.next();

            Charset charset = (Charset)charsets.get( name );

            System.out.println( charset );

            Set aliases = charset.aliases();

            Iterator ii = aliases.iterator();

            while( ii.hasNext() ) {
                System.out.println("    " + ii.next() );
            }

        }


    }

    /**
     *  14글자의 현재시간
     * @return String
     */
    public static synchronized String getCurrentDateString(){
        return dbDateFormat.format( Calendar.getInstance().getTime() );
    }

    /**
     * 시작시간과 종료시간으로 시간간격 계산
     *
     * @param start_time
     * @param end_time
     * @return duration
     */
    public static synchronized String getDateDuration( String start_time, String end_time ){

        // Both strings must be in the 14-digit dbDateFormat, and the millisecond difference is
        // divided by 1000, so 10:00:00 to 10:01:30 gives "90". A parse failure prints the trace
        // and returns null.
        try {
            Date start_date = dbDateFormat.parse( start_time );
            Date end_date   = dbDateFormat.parse( end_time );

            long time = end_date.getTime() - start_date.getTime();
            return String.valueOf( time / 1000 );

        } catch(Exception e){
            printStackTrace(e);
            return null;
        }
    }

    /**
     * 15글자 로그
     * @return String
     */
    public static synchronized String getLogDateString() {
        // Cutting 17 digits to 15 keeps only the tenths-of-a-second digit, so 123 ms leaves a
        // trailing '1'.
        return logDateFormat.format( Calendar.getInstance().getTime() ).substring( 0, 15 );
    }

    /**
     * 밀리초 포함 시간 문자열
     * @return String
     */
    public static synchronized String getMsDateString(){

        return msDateFormat.format( Calendar.getInstance().getTime() );
    }

    /**
     * 밀리초 포함 시간 문자열
     * @param date
     * @return String
     */
    public static synchronized String getMsDateString( Date date)
    {
        return msDateFormat.format(date);
    }

    /**
     * 밀리초 포함 시간 문자열
     * @param time
     * @return String
     */
    public static synchronized String getMsDateString( long time ){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( time );
        return msDateFormat.format( cal.getTime() );
    }

    /**
     * 시간간격 (시작시간과 종료시간으로)
     * @param start_time
     * @param end_time
     * @return duration
     */
    public static synchronized String getLogDuration( String start_time, String end_time ){

        // Expects the 15-character strings from getLogDateString; appending "00" restores 17
        // digits for logDateFormat, so a tenths digit of 3 parses as 300 ms. Dividing the
        // millisecond difference by 100 gives tenths of a second: 12:00:01.3 to 12:00:02.1 is 800
        // ms and returns "8".
        try {
            Date start_date = logDateFormat.parse( start_time + "00" );
            Date end_date   = logDateFormat.parse( end_time + "00" );

            long time = end_date.getTime() - start_date.getTime();
            return String.valueOf( time / 100 );

        } catch(Exception e){
            printStackTrace(e);
            return null;
        }
    }

    /**
     * 시,분,초단위 설정 문자열
     * @param duration
     * @return String
     */
    public static String getDurationString( String duration ){

        // Turns a count of seconds into HH:MM:SS with zero-padded fields, so "3725" gives 1 h, 2
        // min, 5 s and "01:02:05". Hours do not wrap, so 360000 seconds prints "100" as the hour
        // field. Empty input gives "00:00:00"; null or non-numeric input prints a message and
        // returns "N/A".
        try {

            if( duration.length() == 0 ) return "00:00:00";

            int hour = Integer.parseInt( duration ) / 60 / 60;
            int min  = (Integer.parseInt( duration ) / 60) % 60;
            int sec  = Integer.parseInt( duration ) % 60;

            StringBuilder durationString = new StringBuilder();

            // 시
            if( hour == 0 )
                durationString.append( "00" );
            else if( hour < 10 )
                durationString.append( "0" ).append( hour );
            else
                durationString.append( hour );

            durationString.append( ":" );

            // 분
            if( min == 0 )
                durationString.append( "00" );
            else if( min < 10 )
                durationString.append( "0" ).append( min );
            else
                durationString.append( min );

            durationString.append( ":" );

            // 초
            if( sec == 0 )
                durationString.append( "00" );
            else if( sec < 10 )
                durationString.append( "0" ).append( sec );
            else
                durationString.append( sec );

            return durationString.toString();

        } catch( Exception ex ){
            // duration 형식이 틀린 경우
            System.out.println( "duration parse error : " + duration );
            return "N/A";
        }
    }

    /**
     * 로그매니져 open
     */
    public static void Open() {

        // Passes true directly, so the banner with the current time and the default file.encoding,
        // followed by a blank line, prints even when both switches are off.
        try {
            LogManager.println( true, "[Log Manager Open] " + Calendar.getInstance().getTime() + ", " + System.getProperty( "file.encoding" ) );
            LogManager.println( true );
        } catch( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /**
     * 로그레벨성 로그 표시 (systemout에 라인)
     * @param level
     */
    public static void println( boolean level ) {

        if( !level ) return;
        System.out.println();
    }

    /**
     * 로그레벨성 로그 표시 (systemout에 문자열 + 개행)
     * @param level
     * @param log
     */
    public static void println( boolean level, String log ) {

        if( !level ) return;

        // Only println adds the timestamp; print below writes the text as given, with no newline.
        log = getMsDateString() + " " + log;
        System.out.println( log );
    }

    /**
     * 로그레벨성 로그 표시 (systemout에 문자열)
     * @param level
     * @param log
     */
    public static void print( boolean level, String log ) {

        if( !level ) return;
        System.out.print( log );
    }

    /**
     * exception 트레이스
     * @param ex
     */
    public static void printStackTrace( Exception ex ) {

        ex.printStackTrace();
    }

    /**
     * error 트레이스
     * @param e
     */
    public static void printStackTrace( Error e ) {

        e.printStackTrace();
    }

    /**
     * 패킷로그 display
     * @param mode
     * @param packet
     * @return String log
     */
    public static String logPacket( String mode, PacketHandler packet ){

        // Returns null without printing when the packet has logging turned off, or for PingTimer,
        // ButtonListResponse and ButtonUpdateRequest, for a UserMessageIndication being sent, and
        // for a DocShareIndication carrying MarkupIndication. Other packets are labelled with mode
        // and header, printed only when logMessage is true, and returned even when not printed.
        if( !packet.logPacket ) return null;

        // 패킷로그 생략
        switch( packet.getCommand() ) {

            case NFProtocol.PingTimer : return null;
            case NFProtocol.UserMessageIndication :
                if(mode.equals("send")) return null;
                break;
            case NFProtocol.ButtonListResponse : return null;
            case NFProtocol.DocShareIndication :
                if( packet.docCommand == NFProtocol.MarkupIndication) return null;
                break;
            case NFProtocol.ButtonUpdateRequest : return null;
        }

        // 1024자 초과 시 잘라냄
        String msg = packet.returnString();
        // A 3000-character dump keeps its first 1024 characters followed by " ... length : 3000".
        if( msg.length() > 1024 ) msg = msg.substring( 0, 1024 ) + " ... length : " + msg.length();

        String log = "[" + mode + ":" + NFProtocol.getHeader( packet.getCommand() ) + "]" + msg;

        LogManager.println( LogManager.logMessage, log );
        return log;
    }
}
