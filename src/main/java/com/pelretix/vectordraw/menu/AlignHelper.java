/*
 * Built by AlignPanel with the shared align context and scale; run does no work.
 */
package com.pelretix.vectordraw.menu;

public class AlignHelper
{
   public AlignHelper(final AlignPanel panel, final AlignContext context, final float scale)
   {

   }

   public void run()
   {

   }
}
