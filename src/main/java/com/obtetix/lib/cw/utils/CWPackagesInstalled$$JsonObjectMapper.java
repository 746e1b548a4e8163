/*
 * Converts CWPackagesInstalled to and from JSON with Jackson's streaming parser and generator, and
 * handles only the "packages" field, an array of strings. parse walks the top-level object key by
 * key, moves the parser onto each value and passes it to parseField, which fills the instance.
 * serialize writes the list back, wrapping it in braces only when asked.
 */
package com.obtetix.lib.cw.utils;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class CWPackagesInstalled$$JsonObjectMapper extends JsonMapper<CWPackagesInstalled> {
  @Override
  public CWPackagesInstalled parse(JsonParser jsonParser) throws IOException {
    CWPackagesInstalled instance = new CWPackagesInstalled();
    if (jsonParser.currentToken() == null) {
      jsonParser.nextToken();
    }
    // If the input does not start with an object, the value is skipped and null is returned rather
    // than an empty instance.
    if (jsonParser.currentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.currentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // For an unknown key whose value is an object or array, this skips the whole nested value so
      // the loop resumes at the next key; after a parsed array the parser already sits on
      // END_ARRAY.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(CWPackagesInstalled instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("packages".equals(fieldName)) {
      if (jsonParser.currentToken() == JsonToken.START_ARRAY) {
        List<String> list = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // A JSON null element becomes a null entry in the list.
          list.add(jsonParser.getValueAsString(null));
        }
        instance.packages = list;
      } else {
        // Any non-array value, including JSON null, sets the field to null.
        instance.packages = null;
      }
    }
  }

  @Override
  public void serialize(CWPackagesInstalled object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    List<String> list = object.packages;
    // A null list writes no "packages" key at all.
    if (list != null) {
      jsonGenerator.writeFieldName("packages");
      jsonGenerator.writeStartArray();

      for (String element : list) {
        // Null entries are dropped on write, so a list of "a" and null is written as ["a"].
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }

      jsonGenerator.writeEndArray();
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
