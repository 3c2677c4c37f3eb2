package garranor.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The stock cache of one server: stock symbol to StockInfo.
 */
public class StockCache implements Serializable {

  protected Map<String, StockInfo> internalCache = new HashMap<String, StockInfo>();

  public Map<String, StockInfo> getInternalCache() {
    return internalCache;
  }

}
