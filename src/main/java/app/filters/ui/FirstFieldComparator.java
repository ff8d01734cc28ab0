package app.filters.ui;

import java.util.Comparator;

/**
  *  Compares two string arrays by the numeric value of their first field
  */

class FirstFieldComparator implements Comparator
{
   final AccountSelection owner;

   FirstFieldComparator( AccountSelection owner)
   {
      this.owner = owner;
   }

   /**
    * Sorts in ascending order of the first field read as an int. A first field that is not numeric
    * throws NumberFormatException.
    */
   public int compareFirstField(String[] a, String[] b)
   {
      int a1 = Integer.parseInt(a[0]);
      int a2 = Integer.parseInt(b[0]);

      return (a1 - a2);
   }

   public int compare(Object a, Object b)
   {
      // Both arguments must be String arrays, or the cast throws ClassCastException.
      return compareFirstField((String[])a, (String[])b);
   }
}
