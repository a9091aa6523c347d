// Stand-in of the kd.bos platform: options of the field tree that FormTreeBuilder builds.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includeBDRefProp = true;
    private boolean includeEntryEntityAsKeyPrefix = true;

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }
}
