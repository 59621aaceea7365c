/*
 * Wraps a Material outlined field with a small caption above it and the app's surface and border
 * colours. The text is state kept by the caller and passed in through value and onValueChange. One
 * flag, isSecure, both masks the characters and forces the password keyboard, overriding whatever
 * keyboardType was passed.
 */
package qa.tab.walkietalkie.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import qa.tab.walkietalkie.ui.theme.WTColor

/** The sign-in forms' text field: a label above, an icon inside, and dots for a secret. */
@Composable
fun WTTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    leadingIcon: ImageVector? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    isSecure: Boolean = false,
) {
    // The caller's modifier goes on the outer column, so it sizes caption and field together; the
    // inner field always fills that width.
    Column(modifier = modifier.fillMaxWidth()) {
        Text(label, color = WTColor.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        // singleLine keeps the value on one line, which fits the login, email and password values
        // the forms put here. Focused and unfocused states share the same container and text
        // colours; only the border changes on focus.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(placeholder, color = WTColor.textSecondary) },
            leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, tint = WTColor.textSecondary) } },
            singleLine = true,
            visualTransformation = if (isSecure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isSecure) KeyboardType.Password else keyboardType),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = WTColor.surfaceAlt,
                unfocusedContainerColor = WTColor.surfaceAlt,
                focusedBorderColor = WTColor.primary,
                unfocusedBorderColor = WTColor.border,
                focusedTextColor = WTColor.textPrimary,
                unfocusedTextColor = WTColor.textPrimary,
            ),
        )
    }
}
