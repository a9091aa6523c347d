// Stand-in of the kd.bos platform: the example run, the host's part for one form. It opens a new
// warehouse (bd_warehouse), turns location management on before saving, and prints what the view shows.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Example {
    public static void main(String[] args) {
        Host.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 1L);
        org.set("name", "Head office");
        SaveServiceHelper.save(org);
        FormView view = Host.open("bd_warehouse");
        view.set("number", "WH-01");
        view.set("isopenlocation", true);
        System.out.println("errors:          " + view.errors());
        System.out.println("isopenlocation:  " + view.getModel().getValue("isopenlocation"));
        System.out.println("advconap enabled: " + view.isEnabled("advconap"));
    }
}
