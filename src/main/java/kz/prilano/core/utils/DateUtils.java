/*
 * Parses compact UTC timestamps, with or without a trailing Z, into Date objects through a lazily
 * created shared instance obtained from getInstance. The input's trimmed length picks a two- or
 * four-digit-year pattern, and every pattern is read in the zero-offset zone.
 */
package kz.prilano.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

public class DateUtils {
	
	private static DateUtils instance;
	
	public static DateUtils getInstance(){
		if(instance==null){
			instance=new DateUtils();			
		}
		return instance;
	}
	
	private DateUtils(){
		
	}
	
    /**
     * Z-suffix is tested on the raw string but length on the trimmed one; e.g. "240131120000Z" (13
     * chars) uses yyMMddHHmmss'Z' in UTC, while unmatched lengths throw RuntimeException rather
     * than ParseException.
     */
    public Date stringToDate(String stringDate) throws ParseException {
        SimpleDateFormat dateF;
        if (stringDate.endsWith("Z")) {
            if (stringDate.trim().length() == 13) {
                dateF = new SimpleDateFormat("yyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else if (stringDate.trim().length() == 15) {
                dateF = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else {
                throw new RuntimeException("Bad time format: " + stringDate);
            }

        } else {
            // Without Z, 12 characters mean a two-digit year and 14 a four-digit year, still
            // interpreted as UTC.
            if (stringDate.trim().length() == 12) {
                dateF = new SimpleDateFormat("yyMMddHHmmss");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));
            } else if (stringDate.trim().length() == 14) {
                dateF = new SimpleDateFormat("yyyyMMddHHmmss");
                dateF.setTimeZone(new SimpleTimeZone(0, "Z"));

            } else {
                throw new RuntimeException("Bad time format: " + stringDate);
            }

        }
        return dateF.parse(stringDate);


    }
}
