// Stand-in of the kd.bos platform: metadata service, read from the metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
