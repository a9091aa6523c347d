// Stand-in of the kd.bos platform: the kind of a metadata object.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
