/*
 * Builds and refreshes an in-memory model of the repository's facility tree below the top scope
 * named AmazonWebService, with three scope levels (root, region, availability zone) and nodes only
 * inside zones. The constructor fetches a FacilityTree, finds the top scopes with collectTopScope,
 * and converts the matching branch through convertChildren and convertChild. update later
 * reconciles the existing model against a fresh or cached tree by facility id: it renames matched
 * scopes and nodes, removes those that are gone, and converts new ones. rootScope is the state
 * both paths work on, and getScopes exposes it.
 */
package com.albelor.cloud.aws.presenter;

import com.albelor.action.FacilityTree;
import com.albelor.cloud.commons.util.MessageManager;
import com.albelor.ws.repository.FacilityInfo;
import com.albelor.ws.repository.FacilityTreeItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class FacilityRoot extends Element implements IFacilityRoot {
    /**
     * Message bundle used only for the text of the missing-root warning.
     */
    private MessageManager bundle_messages = MessageManager.getInstance("messages");
    private HinemosService hinemosService ;
    /**
     * The single root scope built by the constructor; update assumes it is already set and edits
     * its children in place.
     */
    private RootScope rootScope;

    public FacilityRoot(HinemosService hinemosService) {
        this.hinemosService = hinemosService;
        try {
            // Any failure from here on, including the not-found exception thrown below, is caught
            // and rethrown as a CloudModelException with a generic message and the original cause.
            FacilityTreeItem fti =  new FacilityTree().getTreeItem();
            List<FacilityTreeItem> roots = collectTopScope(fti);
            for (FacilityTreeItem root : roots) {
                // The root is matched by facility name, not by id; the first top scope with that
                // name wins and any later ones are ignored.
                if ("AmazonWebService".equals(root.getData().getFacilityName())) {
                    rootScope = new RootScope(this);
                    rootScope.setName(root.getData().getFacilityName());
                    rootScope.setFacilityId(root.getData().getFacilityId());
                    rootScope.setScopeType(IScope.ScopeType.root);
                    convertChildren(rootScope, root);
                    break;
                }
            }
            // rootScope stays null when no top scope has that name, so construction fails instead
            // of leaving an empty model.
            if (rootScope == null) {
                throw new CloudModelException(bundle_messages.getString("model.warning.not_found_root_scope")
                        ,"FacilityRoot.InvalidRootScope.NotFound");
            }
        } catch (Exception e) {
            throw new CloudModelException("faild to get repositry tree.", e);
        }
    }

    @Override
    public void update() throws CloudModelException {
        // A tree left for this element in CacheService is used once and its entry is dropped;
        // otherwise a fresh tree is fetched. If the fetch fails it is only logged and fti stays
        // null, so the next step throws, the outer catch logs it, and the model is left as it was.
        FacilityTreeItem fti = CacheService.getSingleton().get(this, FacilityTreeItem.class);
        if (fti == null) {
            try {
                fti =  new FacilityTree().getTreeItem();
            } catch (Exception e) {
                Logger logger = Logger.getLogger(this.getClass());
                logger.error("faild to get repositry tree.", e);
            }
        } else {
            CacheService.getSingleton().remove(this);
        }

        try {
            // The AmazonWebService root is found again by name so that only its children are
            // compared with rootScope's regions.
            List<FacilityTreeItem> roots = collectTopScope(fti);
            FacilityTreeItem awsRoot = null;
            for (FacilityTreeItem root : roots) {
                if ("AmazonWebService".equals(root.getData().getFacilityName())) {
                    awsRoot = root;
                    break;
                }
            }
            if (awsRoot == null) {
                throw new CloudModelException(bundle_messages.getString("model.warning.not_found_root_scope")
                        ,"FacilityRoot.InvalidRootScope.NotFound");
            }

            // These are working copies: each matched region and tree item is struck from them, so
            // what remains afterward is the stale regions and the new tree items.
            List<Scope> regionScopes = new ArrayList<Scope>(Arrays.asList(rootScope.getScopes()));
            List<FacilityTreeItem> treeItems = new ArrayList<FacilityTreeItem>(awsRoot.getChildren());
            // Example: tree children [A scope r1, B node, C scope r2] and model regions [r1, r3].
            // For r1, A matches, r1 is renamed, both are struck, and the loop breaks. For r3, B is
            // struck as a non-scope and C stays because r2 differs. At the end r3 is removed from
            // rootScope and C is converted as a new region.
            for (Iterator<Scope> regionScopesIter = regionScopes.iterator(); regionScopesIter.hasNext();) {
                Scope regionScope = regionScopesIter.next();
                for (Iterator<FacilityTreeItem> treeItemIter = treeItems.iterator(); treeItemIter.hasNext();) {
                    FacilityTreeItem treeItem = treeItemIter.next();
                    FacilityInfo fi = treeItem.getData();
                    // Type 0 is a scope and type 1 a node, as in convertChild; items of any other
                    // type are simply dropped from the working list.
                    if (fi.getFacilityType().intValue() == 0) {
                        if (fi.getFacilityId().equals(regionScope.getFacilityId())){
                            regionScope.setName(fi.getFacilityName());

                            // Same reconciliation one level down: this region's zones against the
                            // region item's children, with new items converted under the region.
                            List<Scope> zoneScopes = new ArrayList<Scope>(Arrays.asList(regionScope.getScopes()));
                            List<FacilityTreeItem> treeItems2 = new ArrayList<FacilityTreeItem>(treeItem.getChildren());
                            for (Iterator<Scope> zoneScopesIter = zoneScopes.iterator(); zoneScopesIter.hasNext();) {
                                Scope zoneScope = zoneScopesIter.next();
                                for (Iterator<FacilityTreeItem> treeItemIter2 = treeItems2.iterator(); treeItemIter2.hasNext();) {
                                    FacilityTreeItem treeItem2 = treeItemIter2.next();
                                    FacilityInfo fi2 = treeItem2.getData();
                                    if (fi2.getFacilityType().intValue() == 0) {
                                        if (fi2.getFacilityId().equals(zoneScope.getFacilityId())){
                                            zoneScope.setName(fi2.getFacilityName());

                                            // The zone's nodes are matched to type 1 children by
                                            // facility id; unmatched nodes are removed and
                                            // unmatched node items are added as new nodes.
                                            List<Node> nodes = new ArrayList<Node>(Arrays.asList(zoneScope.getNodes()));
                                            List<FacilityTreeItem> treeItems3 = new ArrayList<FacilityTreeItem>(treeItem2.getChildren());
                                            for (Iterator<Node> nodesIter = nodes.iterator(); nodesIter.hasNext();) {
                                                Node node = nodesIter.next();
                                                for (Iterator<FacilityTreeItem> treeItemIter3 = treeItems3.iterator(); treeItemIter3.hasNext();) {
                                                    FacilityTreeItem treeItem3 = treeItemIter3.next();
                                                    FacilityInfo fi3 = treeItem3.getData();
                                                    if (fi3.getFacilityType().intValue() == 1) {
                                                        if (fi3.getFacilityId().equals(node.getFacilityId())){
                                                            node.setName(fi3.getFacilityName());

                                                            nodesIter.remove();
                                                            treeItemIter3.remove();
                                                        }
                                                    } else {
                                                        // Node以外の場合はTreeItemsから除外するだけ
                                                        treeItemIter3.remove();
                                                    }
                                                }
                                            }
                                            for (Node node : nodes) {
                                                zoneScope.removeChildNode(node);
                                            }
                                            for (FacilityTreeItem treeItem3 : treeItems3) {
                                                convertChild(zoneScope, treeItem3);
                                            }

                                            zoneScopesIter.remove();
                                            treeItemIter2.remove();
                                        }
                                    } else {
                                        // Scope以外の場合はTreeItemsから除外するだけ
                                        treeItemIter2.remove();
                                    }

                                }
                            }
                            for (Scope zone : zoneScopes) {
                                regionScope.removeChildScope(zone);
                            }
                            for (FacilityTreeItem treeItem2 : treeItems2) {
                                convertChild(regionScope, treeItem2);
                            }

                            regionScopesIter.remove();
                            treeItemIter.remove();

                            // Stops scanning tree items once this region is matched, so items
                            // after it are left for the next region.
                            break;
                        }
                    } else {
                        // Scope以外の場合はTreeItemsから除外するだけ
                        treeItemIter.remove();
                    }

                }
            }
            // Regions with no matching scope item are no longer in the tree.
            for (Scope region : regionScopes) {
                rootScope.removeChildScope(region);
            }
            // Leftover items become new children; convertChild ignores nodes here because
            // rootScope is not an availability zone.
            for (FacilityTreeItem treeItem : treeItems) {
                convertChild(rootScope, treeItem);
            }
        } catch (Exception e) {
            Logger logger = Logger.getLogger(this.getClass());
            logger.error("faild to get repositry tree.", e);
        }
        // Runs even when reconciliation failed and was only logged.
        super.update();
    }

    @Override
    public Scope[] getScopes() {
        // Returns a one-element array holding the root scope, or an empty array if none was built.
        if (rootScope != null) {
            return new Scope[]{rootScope};
        } else {
            return new Scope[]{};
        }
    }

    public CloudResourceManager getCloudResourceManager() {
        return getHinemosService().getCloudResourceManager();
    }
    @Override
    public HinemosService getHinemosService() {
        return hinemosService;
    }

    /**
     * Copies the facility's name and id into a new Node linked to its parent; the caller adds it
     * to the parent.
     */
    private static Node convertNode(Scope parent, FacilityTreeItem fti) {
        Node node = new Node();
        node.setParent(parent);
        node.setName(fti.getData().getFacilityName());
        node.setFacilityId(fti.getData().getFacilityId());
        return node;
    }

    /**
     * Creates an unattached scope of the given type from a scope item; the assert is checked only
     * when assertions are enabled, and any exception is wrapped in an IllegalStateException.
     */
    private Scope convertScope(Scope parent, IScope.ScopeType type, FacilityTreeItem fti) {
        try {
            FacilityInfo fi = fti.getData();
            assert(fi.getFacilityType().intValue() == 0) : "unexpected";
            Scope scope = new Scope();
            scope.setParent(parent);
            scope.setName(fi.getFacilityName());
            scope.setFacilityId(fti.getData().getFacilityId());
            scope.setScopeType(type);
            return scope;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Converts each child of the tree item under the given scope, recursing through convertChild.
     */
    private void convertChildren(Scope scope, FacilityTreeItem fti) {
        for (FacilityTreeItem child : fti.getChildren()) {
            convertChild(scope, child);
        }
    }

    /**
     * The scope level follows the parent's type: a scope under root becomes a region, a scope
     * under a region becomes an availability zone, and a scope under a zone is skipped along with
     * its whole subtree. Nodes are added only under availability zones, so nodes under root or a
     * region are dropped.
     */
    private void convertChild(Scope parent, FacilityTreeItem child) {
        // 0: スコープ, 1: ノード
        switch (child.getData().getFacilityType()) {
        case 0:
            {
                IScope.ScopeType nextType = null;
                switch (parent.getScopeType()) {
                case root:
                    nextType = IScope.ScopeType.region;
                    break;
                case region:
                    nextType = IScope.ScopeType.availabilityZone;
                    break;
                default:
                }
                if (nextType != null) {
                    Scope childScope = convertScope(parent, nextType, child);
                    parent.addChildScope(childScope);
                    convertChildren(childScope, child);
                }
            }
            break;
        case 1:
            if (parent.getScopeType() == IScope.ScopeType.availabilityZone) {
                Node node = convertNode(parent, child);
                parent.addChildNode(node);
            }
            break;
        }
    }

    /**
     * True only for a scope whose id is one of the three fixed ids REGISTERED, INTERNAL or
     * UNREGISTERED.
     */
    private static boolean isInternalScope(FacilityInfo facility) {
        if (facility.getFacilityType().intValue() == 0 &&
            ("REGISTERED".equals(facility.getFacilityId()) ||
             "INTERNAL".equals(facility.getFacilityId()) ||
             "UNREGISTERED".equals(facility.getFacilityId()))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the outermost user scopes: a depth-first walk that collects the first non-internal
     * scope on each path and does not descend into it.
     */
    private List<FacilityTreeItem> collectTopScope(FacilityTreeItem treeItem) {
        List<FacilityTreeItem> buf = new ArrayList<FacilityTreeItem>();
        return recursiveCollectTopScope(treeItem, buf);
    }

    private List<FacilityTreeItem> recursiveCollectTopScope(FacilityTreeItem treeItem, List<FacilityTreeItem> buf) {
        // Nodes and internal scopes are walked through, so a user scope nested inside REGISTERED,
        // for example, counts as a top scope.
        if (!isScope(treeItem.getData())) {
            for (FacilityTreeItem fti : treeItem.getChildren()) {
                recursiveCollectTopScope(fti, buf);
            }
        } else {
            buf.add(treeItem);
        }
        return buf;
    }

    /**
     * True for a type 0 facility that is not internal; nodes and all other types return false.
     */
    private boolean isScope(FacilityInfo facility) {
        switch (facility.getFacilityType()) {
        case 0:
            if (!isInternalScope(facility)) {
                return true;
            }
            break;
        }
        return false;
    }
}
