/*
 * Uses reflection to check that each field of each nested R class resolves to a resource whose
 * type name equals the class name. The resource's entry name, with dots turned into underscores,
 * must equal the field name. The app name and launcher icon must also load.
 */
package com.melmetor.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ResourcesTest {
    @Test
    fun everyIdOfTheHandWrittenRResolves() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        R::class.java.declaredClasses.flatMap { type -> type.declaredFields.map { type.simpleName to it } }.forEach { (type, field) ->
            val id = field.getInt(null)
            assertEquals(type, res.getResourceTypeName(id))
            // Resource names may contain dots, which field names cannot, hence the replace.
            assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
        }
        assertEquals("MelmeTor", res.getString(R.string.app_name))
        assertNotNull(res.getDrawable(R.mipmap.ic_launcher, null))
    }
}
