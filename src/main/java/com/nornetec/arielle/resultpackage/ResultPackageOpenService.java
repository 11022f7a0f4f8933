/*
 * Turns the bytes of a result package into a ResultPackageAsModelsFromZip, with or without the
 * running product given.
 */
package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.resultpackage.impl.ResultPackageAsModelsFromZip;
import com.google.common.io.ByteSource;

/**
 * Opens result packages (see ResultPackageWriter) into the models the application uses. Throws
 * IllegalArgumentException when the data is not a result package.
 */
public interface ResultPackageOpenService {

    /**
     * The product is the one the application runs as; the package's own content decides the
     * models.
     */
    ResultPackageAsModelsFromZip openZip(ByteSource source, Product product, String name);

    /**
     * The same as the three-argument form, but without the application's product.
     */
    ResultPackageAsModelsFromZip openZip(ByteSource source, String name);
}
