package com.pelvinex.cbp.external.common;

/**
 * Static parameters of a provisioned token. A provisioning response carries them in full; a
 * repersonalisation reads the same object as its StaticParamsReperso part.
 */
public class StaticParams
  extends StaticParamsReperso
{
}
