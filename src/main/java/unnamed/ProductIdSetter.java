/*
 * Forwards a product id to an external SDK's static configuration.
 */
package unnamed;

import com.amap.sctx.SCTXConfig;

public class ProductIdSetter {
	public static void setProductId(String productId) {
		SCTXConfig.setProductId(productId);
	}
}
