/*
 * Builds PBM capability property values by reading tokens from a shared static Scanner.
 * getPropertyValue turns two integer codes into a shape (range, set or single value) and an
 * element type. The shape's constant then calls the type's reader once, twice, or repeatedly until
 * an end marker. setReader must be called before getPropertyValue, because every reader uses the
 * static _reader, and that Scanner is shared by all instances.
 */
package com.vmware.sps.pbm.impl;

import com.vmware.vim.binding.pbm.capability.types.DiscreteSet;
import com.vmware.vim.binding.pbm.capability.types.Range;
import com.vmware.vim.binding.pbm.capability.types.TimeSpan;

import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This builder is designed to construct different kinds of constraint property value.
 * Supporting two main constraints: PrimitiveTypes, Generic Type(Range<?> or Set<?> )
 */
public class PropertyValueFactory {

   // Scanner to get the user's input.
   private static Scanner _reader;

   /**
    * Each constant decides how many element values to read and how to wrap them; the element
    * reading itself is delegated to Datatype.
    */
   private static enum GenericDatatype {
      RANGE{
         @Override
         Object generatePropertyValue(Datatype datatype){
            System.out.println("Please input RANGE value with format: \"minimum-value maximum-value\"");
            // The minimum is read before the maximum, and nothing checks that min is not greater
            // than max.
            Object min = datatype.generatePropertyValue();
            Object max = datatype.generatePropertyValue();
            return new Range(min, max);
         }
      } ,

     SET{
         @Override
         Object generatePropertyValue(Datatype datatype) {
            System.out.println("Please input SET value with format: \"value1 value2 value3 ... -END-\", -END- shows the end of input");
            System.out.println("An example for long type: 12 343 423 -END-");
            Set<Object> setValues = new HashSet<>();
            // The loop ends only when the next token is exactly -END- or -end-; a token such as
            // -End- is parsed as a value. With LONG, input "12 343 12 -END-" gives two elements,
            // because the HashSet drops the repeated 12.
            while (!_reader.hasNext(Pattern.compile("-END-|-end-"))) {
               setValues.add(datatype.generatePropertyValue());
            }
            // Consumes the terminator so the next read on the shared Scanner starts after it.
            _reader.next();
            // Element order follows HashSet iteration, not input order.
            return new DiscreteSet(setValues.toArray(new Object[setValues.size()]));
         }
      } ,

     PRIMITIVETYPE{
         @Override
         Object generatePropertyValue(Datatype datatype) {
            System.out.println("Please input datatype value: ");
            return datatype.generatePropertyValue();
         }
      } ;


      /**
       * Code 1 maps to RANGE and 2 to SET; 3, 0, negative or any other value all map to
       * PRIMITIVETYPE.
       */
      static GenericDatatype getGenericDatatype(int index){
         switch(index){
            case 1:  return RANGE;          //range
            case 2:  return SET;            //set
            default: return PRIMITIVETYPE;  //primitive type
         }
      }

      abstract Object generatePropertyValue(Datatype datatype);
   }

   private static enum Datatype {
      LONG{
         @Override
         Object generatePropertyValue(){
            // A non-numeric token makes Scanner throw InputMismatchException and leaves that token
            // unread.
            return _reader.nextLong();
         }
      } ,

      STRING{
         @Override
         Object generatePropertyValue() {
            return _reader.next();
         }
      } ,

      BOOLEAN{
         @Override
         Object generatePropertyValue() {
            return _reader.nextBoolean();
         }
      },

      DOUBLE{
         @Override
         Object generatePropertyValue() {
            return  _reader.nextDouble();
         }
      },

      DATETIME{
         @Override
         Object generatePropertyValue() {
            // Datetime values are kept as the raw token string; no date parsing happens here.
            return _reader.next();
         }
      },

      TIMESPAN{
         @Override
         Object generatePropertyValue() {
            // Reads an int, then one more token, in that order; for a set, each element consumes
            // both tokens.
            return new TimeSpan(_reader.nextInt(), _reader.next());
         }
      };


      static Datatype getDatatype(int index) {
         switch (index){
            case 1: return LONG;             //long
            case 2: return STRING;           //string
            case 3: return BOOLEAN;          //boolean
            case 4: return DOUBLE;           //double
            case 5: return DATETIME;         //datetime
            case 6: return TIMESPAN;         //timespan
            // Unknown codes such as 0 or 7 fall back to STRING instead of failing.
            default: return STRING;          //string
         }
      }

      abstract  Object generatePropertyValue();
   }


   /**
    *
    * @param reader Scanner used to get the user's input.
    */
   public static void setReader(Scanner reader) {
        // The field is static, so this replaces the reader for every instance at once.
        _reader = reader;
   }

   public Object getPropertyValue(int genericDatatype, int datatype){
      GenericDatatype genericType = GenericDatatype.getGenericDatatype(genericDatatype);
      Datatype type = Datatype.getDatatype(datatype);

      // For example, (1, 4) selects RANGE with DOUBLE; input "1.5 3.0" yields Range(1.5, 3.0).
      return genericType.generatePropertyValue(type);
   }

   //This main is only for test purpose.
   public static void main(String[] args) {

      // Wraps standard input as UTF-8 and installs it before any getPropertyValue call, as the
      // readers require.
      Scanner reader = new Scanner( System.in, "UTF-8" );
      PropertyValueFactory valueFactory = new PropertyValueFactory();
      setReader(reader);

      System.out.println("construct one Range object with double type...");
      // Code pairs below follow getGenericDatatype and getDatatype: 1/4 is range of double, 1/2
      // range of string, 1/6 range of timespan.
      Object result = valueFactory.getPropertyValue(1, 4);
      System.out.println("the result is " + result);

      System.out.println("construct one Range object with string type...");
      result = valueFactory.getPropertyValue(1, 2);
      System.out.println("the result is " + result);

      System.out.println("construct one Range object with tiemspan type...");
      result = valueFactory.getPropertyValue(1, 6);
      System.out.println("the result is " + result);

      System.out.println("construct one Set object with Boolean type...");
      // 2/3 selects a set of booleans, read until the -END- marker.
      result = valueFactory.getPropertyValue(2, 3);
      System.out.println("the result is: " + result);

      System.out.println("construct one Set object with Timespan type...");
      result = valueFactory.getPropertyValue(2, 6);
      System.out.println("the result is: " + result);

      System.out.println("construct one object with Primitive type...");
      // Code 3 falls to PRIMITIVETYPE, so a single double is read.
      result = valueFactory.getPropertyValue(3, 4);
      System.out.println("the result is: " + result);
   }
}
