/*
 * Serializable pair of a stock symbol and its price, so a stock can travel inside a remotely
 * passed cache.
 */
package garranor.common;

import java.io.Serializable;

/**
 * One stock: its symbol and price.
 */
public class StockInfo implements Serializable {

  protected String symbol;
  protected double price;

  public StockInfo(String symbol, double price) {
    this.symbol = symbol;
    this.price = price;
  }

  public String toString() {
    return symbol + " " + price;
  }

}
