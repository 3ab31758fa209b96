/*
 * Base for menu entries, holding an int id, a caption and an active flag that starts true;
 * subclasses supply the kind and may report an on state. activate, deactivate and setActive return
 * whether the flag actually changed. showHint and toString both read the caption, so a null
 * caption would throw.
 */
package com.pelretix.vectordraw.menu;

import com.pelretix.vectordraw.App;

public abstract class MenuItem
{
   protected final int id;
   protected final CharSequence caption;
   protected boolean active = true;

   public MenuItem(final int id, final CharSequence caption)
   {
      this.id = id;
      this.caption = caption;
   }


   public boolean deactivate()
   {
      if (!active) return false;
      active = false;
      return true;
   }

   public boolean activate()
   {
      if (active) return false;
      active = true;
      return true;
   }

   public CharSequence getCaption()
   {
      return caption;
   }

   public abstract ItemKind getKind();

   public boolean isActive()
   {
      return active;
   }

   public boolean isOn()
   {
      return false;
   }

   /**
    * An empty caption shows no message.
    */
   public void showHint()
   {
      if (caption.length() > 0) App.showMessage(caption.toString(), false);
   }

   /**
    * For example, setActive(false) on an active item returns true, and repeating the call returns
    * false.
    */
   public boolean setActive(final boolean active)
   {
      return active ? activate() : deactivate();
   }

   public enum ItemKind {Action, Mode, Drag};

   @Override
   public String toString()
   {
      return caption.toString();
   }
}
