/*
 * Describes watermarks a resource can ask for per access type. Mark carries the placement: page
 * rule, place, offsets, angle and render target. TextMark, ImageMark and ComplexMark add the
 * content. Each short constructor chains to the fullest one, filling in defaults.
 */
package com.dorvador.reader.resource;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public interface OFDMarkable {
	
	/**
	 * Default colour for text marks whose constructor gets no colour.
	 */
	static final Color randomColor = new Color(4,3,2,1);

	static final String DATA_PAGE_INDEX = "index";
	static final String DATA_PAGE_COUNT = "count";
	static final String DATA_IS_PRINT = "isPrint";
	
	/**
	 * A null result means no mark. NotRegisteredResource relies on that when it combines marks.
	 */
	public abstract Mark mark(Type type, String id, Map<String, ?> data);

	public abstract static class Mark {
		public Rule rule = Rule.all;
		public Place place = Place.bottomCenter;
		public float offsetX;
		public float offsetY;
		public int angle = 0;
		public Target target = Target.html;
		
		protected Mark(Rule rule, Place place) {
			this(rule,place,0);
		}
		/**
		 * Short forms default the angle to 0 and the target to html. The offsets are never set by
		 * a constructor and start at 0.
		 */
		protected Mark(Rule rule, Place place , int angle) {
			this(rule,place,angle,Target.html);
		}
		protected Mark(Rule rule, Place place , int angle, Target target) {
			this.rule = rule;
			this.place = place;
			this.angle = angle;
			this.target = target;
		}
	}
	
	enum Type {
		read(0),print(1),download(2);
		private int index;
		/**
		 * The index is fixed per constant: read 0, print 1, download 2.
		 */
		private Type(int index) {
			this.index = index;
		}
		public int index(){
			return index;
		}
	}
	enum Rule {
		first,last,all,even,odd,random;
	}
	enum Target {
		image,html;
	}
	enum Place {
		topLeft,topCenter,topRight,middleLeft,middleCenter,middleRight,bottomLeft,bottomCenter,bottomRight,random;
	}
	
	public static class TextMark extends Mark {
		public Font font;
		/**
		 * Every constructor ends in the seven-argument one, which assigns color, so this initial
		 * value is always replaced, even by a null argument.
		 */
		public Color color = randomColor;
		public String text;
		public boolean outline;
		
		public TextMark(String text, Font font) {
			this(text,font,randomColor);
		}
		/**
		 * Defaults are rule all, place random, angle 0 and target html. Note the placement is
		 * random here, not the bottomCenter field default.
		 */
		public TextMark(String text, Font font, Color color) {
			this(text, font, color, Rule.all, Place.random);
		}
		public TextMark(String text, Font font, Color color, Rule rule, Place place) {
			this(text,font,color,rule,place,0);
		}
		public TextMark(String text, Font font, Color color, Rule rule, Place place,
				int angle) {
			this(text,font,color,rule,place,angle,Target.html);
		}
		
		public TextMark(String text, Font font, Color color, Rule rule, Place place,
				int angle, Target target) {
			super(rule, place, angle, target);
			this.text = text;
			this.font = font;
			this.color = color;
		}
	}
	
	public static class ImageMark extends Mark {
		
		public BufferedImage image;
		public int width;
		public int height;
		public float alpha = 1f;

		public ImageMark(BufferedImage image) {
			// Takes its size from the image itself, so the image must not be null.
			this(image,image.getWidth(),image.getHeight());
		}
		public ImageMark(BufferedImage image, int width, int height) {
			// Full opacity, all pages, random place, no rotation, html target.
			this(image,width,height,1f,Rule.all,Place.random,0,Target.html);
		}
		public ImageMark(BufferedImage image, int width, int height, float alpha, Rule rule, Place place,
				int angle, Target target) {
			super(rule, place, angle, target);
			this.image = image;
			this.width = width;
			this.height = height;
			this.alpha = alpha;
		}
	}
	
	public static class ComplexMark extends Mark {
		
		public Mark[] mixture;
		
		/**
		 * Stores the given array itself without copying it, and always places the composite on all
		 * pages at a random place.
		 */
		public ComplexMark(Mark... mark) {
			super(Rule.all, Place.random);
			this.mixture = mark;
		}
		public ComplexMark(Collection<Mark> mark) {
			// Copies the collection into a fresh array first, so later changes to the collection
			// do not reach the mark.
			this(new ArrayList<Mark>(mark).toArray(new Mark[mark.size()]));
		}
		
	}
}
