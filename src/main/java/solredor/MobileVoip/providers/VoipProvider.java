package solredor.MobileVoip.providers;

/**
 * A locally known VoIP provider: its wxx product id, brand id, product id and label (name).
 */
public class VoipProvider {

    private final int wxxProductId;
    private final int brandId;
    private final int productId;
    private final String name;

    public VoipProvider(int wxxProductId, int brandId, int productId, String name) {
        this.wxxProductId = wxxProductId;
        this.brandId = brandId;
        this.productId = productId;
        this.name = name;
    }

    public int getWxxProductId() {
        return wxxProductId;
    }

    public int getBrandId() {
        return brandId;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }
}
