/*
 * Holds one cash operation (type, date, id and sum) and orders operations newest first by date,
 * with undated operations after dated ones. Since the setters are private, the fields are filled
 * only through the constructor.
 */
package ru.torteza.module.input.admin;

import java.util.Date;

import ru.torteza.cash.Sum;

public class CashOperation implements Comparable
{
  private String type;
  private Date date;
  private String id;
  private Sum sum;

  public CashOperation() {
  }

  public CashOperation(String type, Date date, String id, Sum sum) {
    this.type = type;
    this.date = date;
    this.id = id;
    this.sum = sum;
  }

  public final String getType()
  {
    return type;
  }

  private void setType(String type)
  {
    this.type = type;
  }

  public final Date getDate()
  {
    return date;
  }

  private void setDate(Date date)
  {
    this.date = date;
  }

  public final String getId()
  {
    return id;
  }

  private void setId(String id)
  {
    this.id = id;
  }

  public final Sum getSum()
  {
    return sum;
  }

  private void setSum(Sum sum)
  {
    this.sum = sum;
  }

  /**
   * Of two dated operations, the later one compares as smaller and so sorts first. A null argument
   * gives -1, and two null dates compare as equal.
   */
  private int compareByDate(CashOperation o)
  {
    if(o==null) return -1;

    if ( (this.date==null) && (o.date!=null) ) return 1;
    else if( (this.date!=null) && (o.date==null) ) return -1;
    else if( (this.date==null) && (o.date==null) ) return 0;

    return -1*date.compareTo(o.date);
  }

  @Override
  public int compareTo(Object o)
  {
    return this.compareByDate( (CashOperation) o);
  }
}
