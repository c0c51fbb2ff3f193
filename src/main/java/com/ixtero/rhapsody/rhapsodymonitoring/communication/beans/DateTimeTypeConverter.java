/*
 * Gson deserializer that turns a JSON string into a Joda DateTime by trying parsers in turn: ISO
 * basic with milliseconds, then basic without milliseconds, then the general ISO date-time parser.
 */
package com.ixtero.rhapsody.rhapsodymonitoring.communication.beans;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeTypeConverter implements JsonDeserializer<DateTime>{

    @Override
    public DateTime deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        DateTime dateTime;
        try{
            dateTime =  ISODateTimeFormat.basicDateTime().parseDateTime(json.getAsString());
        }catch (IllegalArgumentException ex) {
            try{
                dateTime = ISODateTimeFormat.basicDateTimeNoMillis().parseDateTime(json.getAsString());
            }catch (IllegalArgumentException ex1) {
                dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(json.getAsString());
            }
        }

        return dateTime;
    }
}
