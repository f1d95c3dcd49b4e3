// Stand-in for the missing OFD engine: a group of graph units (graph unit type 7).
package com.dorvador.ofd.render.model.gu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorvador.ofd.render.model.OFDAction;
import com.dorvador.ofd.render.model.OFDGraphUnit;

public class OFDPageBlock extends OFDGraphUnit implements Iterable<OFDGraphUnit> {
	private final List<OFDGraphUnit> children = new ArrayList<>();

	public OFDPageBlock() {
	}

	@Override
	public int getType() {
		return 7;
	}

	/** Adds a unit; null is ignored. */
	public void add(OFDGraphUnit unit) {
		if (unit != null) {
			children.add(unit);
		}
	}

	public int size() {
		return children.size();
	}

	public List<OFDGraphUnit> getChildren() {
		return children;
	}

	@Override
	public Iterator<OFDGraphUnit> iterator() {
		return children.iterator();
	}

	/** The block's own action, else the first action of its units. */
	@Override
	public OFDAction getAction() {
		OFDAction a = super.getAction();
		for (int i = 0; a == null && i < children.size(); i++) {
			a = children.get(i).getAction();
		}
		return a;
	}
}
