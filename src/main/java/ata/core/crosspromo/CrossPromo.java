/*
 * Holds one cross-promotion entry read through the Model/JsonModel mapping; the package name comes
 * from the android_package_name key, and toString prints every field.
 */
package ata.core.crosspromo;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

public class CrossPromo extends Model {
    public int id;
    public String title;
    public String description;
    public String logo;
    public String banner;
    @JsonModel.JsonKey("android_package_name")
    public String packageName;

    @Override
    public String toString() {
        return "CrossPromo{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", logo='" + logo + '\'' +
                ", banner='" + banner + '\'' +
                ", packageName='" + packageName + '\'' +
                '}';
    }
}
