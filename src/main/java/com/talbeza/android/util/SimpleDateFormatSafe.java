package com.talbeza.android.util;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per instance serializes parse and format, since SimpleDateFormat keeps mutable calendar
 * state between calls.
 */
public class SimpleDateFormatSafe extends SimpleDateFormat {
    private final ReentrantLock lock = new ReentrantLock();
    
    public SimpleDateFormatSafe(String format) {
        super(format);
    }
    
    @Override
    public Date parse(String date) throws ParseException{
        lock.lock();
        try {
            return super.parse(date);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public StringBuffer format(Date date, StringBuffer sb, FieldPosition field ) {
        // format(Date) goes through this overload, so it is locked as well.
        lock.lock();
        try {
            return super.format(date, sb, field);
        } finally {
            lock.unlock();
        }
    }

}
