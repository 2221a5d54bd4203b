package codec;

// Logging hooks; output is disabled.
public class Log {

    /**
     * Every hook ignores its arguments; callers still build the strings.
     */
    static public void logTagged( String tag, String msg){
    }

    static public void log(String msg){
    }

    static public void logError( String msg ){
    }

}
