/*
 * Drives the bd_materialinventoryinfo list through the test host; each test resets the host, seeds
 * orgs 100 and 200, opens the list and checks what one toolbar item does. The midway helper grants
 * a permission item in org 100, picks that use org, selects rows, clicks an item and answers the
 * single confirm. Tests then inspect the shown form parameters or the tips. The im_midwayopenlot
 * design row is deleted after every test, so a row inserted by one test never reaches another.
 */
package kd.bd.sbd.formplugin;

import static kd.bd.sbd.formplugin.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.sbd.business.helper.BatchUpdFieldHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.host.ListView;

class MaterialInvListPluginTest {
    static final String ENTITY = "bd_materialinventoryinfo";

    @BeforeEach
    void setUp() {
        Host.reset();
        save("bos_org", "id", 100L);
        save("bos_org", "id", 200L);
    }

    /** The design row of im_midwayopenlot (a form of another app) exists only inside the test that adds it. */
    @AfterEach
    void dropDesignRow() {
        DB.update(DBRoute.meta, "delete from T_META_ENTITYDESIGN where fnumber = ?", "im_midwayopenlot");
    }

    static ListView open() {
        return (ListView) Host.open(ENTITY);
    }
    /** Modify right in use org 100, rows selected, button clicked and answered. */
    static ListView midway(String item, MessageBoxResult answer, Object... selected) {
        // The grant is for user 1 in org 100 on this entity, which matches the use org picked
        // below; the permission item code is used as given.
        save("perm_grant", "user", 1L, "org", 100L, "entity", ENTITY, "permitem", "4715a0df000000ac");
        ListView view = open();
        view.pickUseOrg(100L);
        view.select(selected);
        view.clickItem(item);
        // Exactly one confirm must appear before the answer is given, whatever rows are selected.
        assertEquals(1, view.confirms().size());
        view.answer(answer);
        return view;
    }

    @Test
    void midwayButtonsShowOnlyWhenTheEntityExists() {
        ListView view = open();
        assertFalse(view.isVisible("bar_midwayopenlot"));
        assertFalse(view.isVisible("bar_midwaycloselot"));
        // The insert alone does not show the buttons. They appear only after the row's fid is
        // updated and the list is reopened, and every check reopens the list.
        DB.update(DBRoute.meta, "insert into T_META_ENTITYDESIGN values (?, ?)", "", "im_midwayopenlot");
        assertFalse(open().isVisible("bar_midwaycloselot"));
        DB.update(DBRoute.meta, "update T_META_ENTITYDESIGN set fid = ? where fnumber = ?", "0ABC", "im_midwayopenlot");
        view = open();
        assertTrue(view.isVisible("bar_midwayopenlot"));
        assertTrue(view.isVisible("bar_midwaycloselot"));
    }

    @Test
    void batchUpdateOpensFormWithSelectedRows() {
        ListView view = open();
        // The cached value is read back through the pkcachekey param, which shows that the form
        // parameter and the page cache agree.
        view.select(12L, 11L);
        view.clickItem("bar_batchupdate");
        FormShowParameter p = view.shownForms().get(0);
        assertEquals(BatchUpdFieldHelper.FORM_ID, p.getFormId());
        assertEquals(ENTITY, p.getCustomParam("entity"));
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals("12,11", view.getPageCache().get(p.getCustomParam("pkcachekey")));
    }

    @Test
    void midwayOpensTheFormAfterYes() {
        Object a = save(ENTITY, "createorg", 100L).getPkValue();
        Object b = save(ENTITY).getPkValue();
        // Rows are selected b then a, and the row-key param lists them in that order. bizOrgId is
        // the picked use org 100, and the form opens as a main new tab.
        FormShowParameter p = midway("bar_midwayopenlot", MessageBoxResult.Yes, b, a).shownForms().get(0);
        assertEquals("im_midwayopenlot", p.getFormId());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("openlot", p.getCustomParam("midwayOpenLotMode"));
        assertEquals(100L, (Long) p.getCustomParam("bizOrgId"));
        assertEquals("中途启用批号/保质期", p.getCaption());
        assertEquals(b + "," + a, p.getCustomParam("midwayOpenLotParam"));
        // Closing with nothing selected still opens the form in unopenlot mode, but with no
        // row-key param.
        p = midway("bar_midwaycloselot", MessageBoxResult.Yes).shownForms().get(0);
        assertEquals("unopenlot", p.getCustomParam("midwayOpenLotMode"));
        assertEquals("中途反启用批号/保质期", p.getCaption());
        assertNull(p.getCustomParam("midwayOpenLotParam"));
    }

    @Test
    void answerNoDoesNothing() {
        ListView view = midway("bar_midwayopenlot", MessageBoxResult.No, save(ENTITY, "createorg", 100L).getPkValue());
        assertTrue(view.shownForms().isEmpty());
        assertTrue(view.tips().isEmpty());
    }

    @Test
    void withoutModifyPermissionOnlyATip() {
        // Org 200 has no grant, so answering Yes only adds the missing-permission tip.
        ListView view = open();
        view.pickUseOrg(200L);
        view.clickItem("bar_midwayopenlot");
        view.answer(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("您没有当前“业务组织”的物料库存信息修改权限。"), view.tips());
        assertTrue(view.shownForms().isEmpty());
    }

    @Test
    void recordOfAnotherCreateOrgOnlyATip() {
        // One selected record has createorg 200 while the use org is 100, which yields the
        // createorg-mismatch tip and no form.
        ListView view = midway("bar_midwayopenlot", MessageBoxResult.Yes, save(ENTITY, "createorg", 100L).getPkValue(), save(ENTITY, "createorg", 200L).getPkValue());
        assertEquals(Collections.singletonList("请选择“创建组织”与“业务组织”相同的物料库存信息。"), view.tips());
        assertTrue(view.shownForms().isEmpty());
    }

    @Test
    void operationsCarryAppnumberAndListKeepsItsOrder() {
        // Both seeded records come back after refresh. The refresh option carries appnumber "sbd",
        // and the order-by is checked as the plugin leaves it.
        save(ENTITY);
        save(ENTITY);
        ListView view = open();
        view.operate("refresh");
        assertEquals("sbd", view.optionOf("refresh").get("appnumber"));
        assertEquals(2, view.listData().size());
        assertEquals(",", view.listOrderBy());
    }
}
