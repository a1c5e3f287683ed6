/*
 * Parses a JSON array of bundle product objects into BundleProduct instances and answers lookups
 * by product id, group and availability. The raw JSON text is kept alongside the parsed list.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProductsModel implements P4PCache.P4PCacheable{

    private String json;
    private Vector<BundleProduct> products;

    /**
     * Text that is not a JSON array gives an empty model that still keeps the text, while a
     * malformed element inside a valid array throws JSONException from the loop.
     */
    public static BundleProductsModel fromJSON(String jsonArray,PdfPlaces places  ) throws JSONException {
        BundleProductsModel model = new BundleProductsModel();
        model.json = jsonArray;
        model.products = new Vector<>();

        JSONArray array = null;
        try {
            array = new JSONArray(jsonArray);
        }catch(Exception e){
        }
        if(array != null){
            for(int i = 0;i < array.length();i++){
                JSONObject myJSON= array.getJSONObject(i);
                BundleProduct product = BundleProduct.fromJSON(myJSON,places);
                model.products.add(product);
            }

        }

        return model;
    }

    String getJson(){
        return json;
    }

    public Vector<BundleProduct> getAllProducts(){
        return products;
    }

    public Vector<BundleProduct> getAvailableProducts(){
        Vector<BundleProduct> result = new Vector<>();
        for(BundleProduct product : products){
            if(product.isAvailable()){
                result.add(product);
            }
        }
        return result;
    }

    /**
     * Returns the first product whose id matches ignoring case, or null.
     */
    public BundleProduct getProductForId(String productId){
        for(BundleProduct product : products){
            if(product.getProductId().equalsIgnoreCase(productId)){
                return product;
            }
        }
        return null;
    }

    /**
     * Only available products that cover the group's id are returned.
     */
    public Vector<BundleProduct> getProductsForGroup(PdfGroup group){
        Vector<BundleProduct> result = new Vector<>();
        for(BundleProduct product : products){
            if(product.isAvailable()){
                if(product.containsGroup(group.getGroupId())){
                    result.add(product);
                }
            }
        }
        return result;
    }


    /**
     * With a dot, the text before the last dot is a case-sensitive prefix matched against each
     * product id, so "a.b.c" matches any id starting with "a.b". Without a dot, the whole id must
     * match one product ignoring case.
     */
    public boolean isProductInBundleProductsGroup(String productId){
        int lastPointIndex =productId.lastIndexOf(".");

        if(lastPointIndex != -1){
            String basicKey = productId.substring(0,lastPointIndex);
            for(BundleProduct product : products){
                if(product.getProductId().startsWith(basicKey)){
                    return true;
                }
            }
        }else{
            for(BundleProduct product : products){
                if(product.getProductId().equalsIgnoreCase(productId)){
                    return true;
                }
            }
        }
        return false;
    }



    @Override
    public void p4pCacheDeserialize(DataInput din) throws Throwable {

    }

    @Override
    public void p4pCacheSerialize(DataOutput dout) throws Throwable {

    }
}
